/*
 * Keeps the names in FileManager's current folder and the full paths picked for upload, and lets
 * the inner FileAdapter draw them as rows. The constructor lists the manager's current folder at
 * once. setListAdapter and updateDirectory each restart a background thread that makes thumbnails
 * for pictures not yet cached, and each thumbnail made posts a list refresh to the UI thread. The
 * adapter reads the shared mDataSource and mMultiSelectData, and addMultiPosition toggles a path
 * and reports the new count through the callback. Thumbnails appear only if
 * setShowThumbnails(true) comes before the adapter is set or the folder changes, since nothing
 * else restarts the thread.
 */
package com.jalletia.assistant.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletia.assistant.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Backs the file tab's list: the names in FileManager's current folder, the files picked for
 * upload, and thumbnails of the pictures, made on a thread of their own.
 */
public class FileEventHandler {
	/**
	 * Compared with the lowercased end of a name, so "Photo.JPG" counts as a picture but
	 * "x.jpeg.txt" does not.
	 */
	private static final String[] PICTURE_TYPES = { ".jpeg", ".jpg", ".png", ".gif", ".tiff" };

	private final Activity mContext;
	private final FileManager mFileMang;
	/**
	 * Thumbnails are 52 x 52 pixels, and this creator's cache is read by getView on the UI thread
	 * while the thumbnail thread fills it.
	 */
	private final ThumbnailCreator mThumbnail = new ThumbnailCreator(52, 52);
	/**
	 * Bare names, not paths: pathOf joins each one with the manager's current folder, so they must
	 * belong to the folder the manager now points at.
	 */
	private ArrayList<String> mDataSource;
	/**
	 * Full paths of the selected files, compared by equals, so a path is held at most once.
	 */
	private final ArrayList<String> mMultiSelectData = new ArrayList<String>();
	private boolean mMultiSelectOn = false;
	private boolean mShowThumbnails = false;
	/**
	 * Only the newest thumbnail thread is kept here; each start interrupts the one before it.
	 */
	private Thread mThumbnailThread;
	private TextView mPathLabel;
	private Button mUploadButton;
	private FileAdapter mAdapter;

	public FileEventHandler(Activity context, FileManager manager) {
		mContext = context;
		mFileMang = manager;
		// Lists the folder the manager already points at, given as a full path, so rows exist
		// before any adapter is set.
		mDataSource = manager.getNextDir(manager.getCurrentDir(), true);
	}

	public interface SelectedFileCallBack {
		void onListen(int count);
	}

	public void setShowThumbnails(boolean show) {
		mShowThumbnails = show;
	}

	public void setUpdateLabels(TextView pathLabel) {
		mPathLabel = pathLabel;
		mPathLabel.setText("手机文件>" + mFileMang.getCurrentDir());
	}

	public void setUpLoadButton(Button button) {
		mUploadButton = button;
		mUploadButton.setText("立即上传");
	}

	public void setListAdapter(FileAdapter adapter) {
		mAdapter = adapter;
		// Thumbnails can only be posted once an adapter exists, so making them starts here.
		startThumbnailThread();
	}

	/**
	 * Turns multi-selection on with nothing selected.
	 */
	public void SetCanSelect() {
		mMultiSelectOn = true;
		mMultiSelectData.clear();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public boolean isMultiSelected() {
		return mMultiSelectOn;
	}

	public ArrayList<String> getMultiSelectData() {
		// A copy, so the caller can keep or change it without touching the selection that rows are
		// drawn from.
		return new ArrayList<String>(mMultiSelectData);
	}

	public String getData(int position) {
		return mDataSource.get(position);
	}

	public void updateDirectory(ArrayList<String> content) {
		mDataSource = content;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// Makes thumbnails for the new folder's pictures; any thread still working on the old
		// folder is interrupted first.
		startThumbnailThread();
	}

	public void stopThumbnailThread() {
		if (mThumbnailThread != null) {
			// interrupt only sets the flag that run() checks between pictures, so a picture
			// already being decoded still finishes and goes into the cache.
			mThumbnailThread.interrupt();
			mThumbnailThread = null;
		}
	}

	private static boolean isPicture(String name) {
		for (String type : PICTURE_TYPES) {
			if (name.toLowerCase().endsWith(type)) {
				return true;
			}
		}
		return false;
	}

	private String pathOf(String name) {
		// With current folder /sdcard and name a.jpg this gives /sdcard/a.jpg.
		return new File(mFileMang.getCurrentDir(), name).getPath();
	}

	private void startThumbnailThread() {
		stopThumbnailThread();
		if (!mShowThumbnails || mAdapter == null) {
			return;
		}
		// The path list is built here on the calling thread, so the background thread never reads
		// mDataSource; pictures already cached are skipped.
		final ArrayList<String> paths = new ArrayList<String>();
		for (String name : mDataSource) {
			if (isPicture(name) && mThumbnail.getCached(pathOf(name)) == null) {
				paths.add(pathOf(name));
			}
		}
		mThumbnailThread = new Thread() {
			public void run() {
				for (String path : paths) {
					if (isInterrupted()) {
						return;
					}
					// createThumbnail returns null for a file it cannot decode, and then no
					// refresh is posted.
					if (mThumbnail.createThumbnail(path) != null) {
						// The adapter is touched only on the UI thread, so each thumbnail made
						// posts its own refresh there.
						mContext.runOnUiThread(new Runnable() {
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		};
		mThumbnailThread.start();
	}

	public class FileAdapter extends BaseAdapter {
		private SelectedFileCallBack mCallBack;

		public void setFileSelectedCallBack(SelectedFileCallBack callBack) {
			mCallBack = callBack;
		}

		/**
		 * Selects the file, or unselects it when it is already selected.
		 */
		public void addMultiPosition(int position, String path) {
			// remove returns false when the path was not selected, so one tap adds it and the next
			// removes it; position is not used.
			if (!mMultiSelectData.remove(path)) {
				mMultiSelectData.add(path);
			}
			notifyDataSetChanged();
			if (mCallBack != null) {
				mCallBack.onListen(mMultiSelectData.size());
			}
		}

		@Override
		public int getCount() {
			return mDataSource.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataSource.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused as it is, so every view below is set again and nothing
				// from its last name remains.
				convertView = mContext.getLayoutInflater().inflate(R.layout.item_file, parent, false);
			}
			String name = mDataSource.get(position);
			File file = new File(pathOf(name));
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_image);
			// A cached thumbnail wins; without one, folders get the folder icon and other names
			// the picture or text icon by their ending.
			Bitmap thumbnail = mShowThumbnails ? mThumbnail.getCached(file.getPath()) : null;
			if (thumbnail != null) {
				icon.setImageBitmap(thumbnail);
			} else if (file.isDirectory()) {
				icon.setImageResource(R.drawable.folder);
			} else {
				icon.setImageResource(isPicture(name) ? R.drawable.image : R.drawable.text);
			}
			((TextView) convertView.findViewById(R.id.top_view)).setText(name);
			((TextView) convertView.findViewById(R.id.bottom_view)).setText(file.isDirectory()
					? "文件夹" : file.length() + " bytes");
			ImageView mark = (ImageView) convertView.findViewById(R.id.multiselect_icon);
			// Folders cannot be picked, so their mark is hidden; a file shows as selected when its
			// full path is in the selection.
			mark.setVisibility(file.isDirectory() ? View.GONE : View.VISIBLE);
			mark.setImageResource(mMultiSelectData.contains(file.getPath())
					? R.drawable.selected : R.drawable.unselect);
			return convertView;
		}
	}
}
