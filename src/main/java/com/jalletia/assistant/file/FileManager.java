/*
 * Keeps one current folder, starting at external storage, which getPreviousDir moves up and
 * getNextDir moves down or anywhere; both return the new folder's listing. A listing drops names
 * starting with a dot unless hidden files are shown, splits folders from files, sorts each group
 * with the comparator for mSortType, and returns bare names with folders first. The current folder
 * is shared by every call, so a listing only makes sense against the folder it was taken in.
 */
package com.jalletia.assistant.file;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Walks the phone's folders, starting in its storage, and lists the names in the current one:
 * folders first, then files, each group in the set sort order.
 */
public class FileManager {
	/**
	 * SORT_NONE, and any value getComparator does not handle, keeps both groups in the order
	 * listFiles gave them.
	 */
	public static final int SORT_NONE = 0;
	public static final int SORT_ALPHA = 1;
	public static final int SORT_SIZE = 2;
	public static final int SORT_TYPE = 3;

	private static final String ROOT = "/";
	private String mCurrentDir = Environment.getExternalStorageDirectory().getPath();
	private boolean mShowHiddenFiles = false;
	private int mSortType = SORT_ALPHA;

	public void setShowHiddenFiles(boolean show) {
		mShowHiddenFiles = show;
	}

	public void setSortType(int type) {
		mSortType = type;
	}

	/**
	 * At the top this is the ROOT constant itself, which callers compare by reference.
	 */
	public String getCurrentDir() {
		return mCurrentDir;
	}

	public ArrayList<String> getPreviousDir() {
		String parent = new File(mCurrentDir).getParent();
		// Going up from /sdcard gives "/", stored as ROOT itself; at "/" getParent is null, so the
		// folder stays ROOT.
		mCurrentDir = (parent == null || parent.equals(ROOT)) ? ROOT : parent;
		return listCurrentDir();
	}

	public ArrayList<String> getNextDir(String path, boolean isFullPath) {
		if (isFullPath) {
			mCurrentDir = path;
		} else {
			// At the top ROOT is dropped, so "data" becomes "/data" and not "//data"; elsewhere
			// "/sdcard" and "DCIM" give "/sdcard/DCIM".
			mCurrentDir = (ROOT.equals(mCurrentDir) ? "" : mCurrentDir) + "/" + path;
		}
		return listCurrentDir();
	}

	private ArrayList<String> listCurrentDir() {
		final File dir = new File(mCurrentDir);
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		// listFiles returns null for a folder that is missing or cannot be read, which yields an
		// empty listing.
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (!mShowHiddenFiles && f.getName().startsWith(".")) {
					continue;
				}
				(f.isDirectory() ? dirs : files).add(f);
			}
		}
		Comparator<File> comparator = getComparator();
		if (comparator != null) {
			Collections.sort(dirs, comparator);
			Collections.sort(files, comparator);
		}
		ArrayList<String> names = new ArrayList<String>();
		for (File f : dirs) {
			names.add(f.getName());
		}
		for (File f : files) {
			names.add(f.getName());
		}
		return names;
	}

	/**
	 * Size and type orders break ties by name, ignoring case, so equal sizes or extensions still
	 * come out in a fixed order.
	 */
	private Comparator<File> getComparator() {
		final Comparator<File> byName = new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		switch (mSortType) {
		case SORT_ALPHA:
			return byName;
		case SORT_SIZE:
			return new Comparator<File>() {
				public int compare(File a, File b) {
					int c = Long.compare(a.length(), b.length());
					return c != 0 ? c : byName.compare(a, b);
				}
			};
		case SORT_TYPE:
			return new Comparator<File>() {
				public int compare(File a, File b) {
					int c = extension(a).compareToIgnoreCase(extension(b));
					return c != 0 ? c : byName.compare(a, b);
				}
			};
		default:
			return null;
		}
	}

	private static String extension(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// A name without a dot gets an empty extension, which sorts before any other; "a.tar.gz"
		// gives "gz".
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
