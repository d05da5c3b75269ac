/*
 * A two-tab screen for choosing photos from albums or files from device storage and handing them
 * to an upload progress screen. Tab 0 shows album buckets in a grid; picking one switches that tab
 * to a photo grid whose selection count is shown on its upload button. Tab 1 browses directories
 * through FileManager and FileEventHandler, with multi-select. An upload click gathers the chosen
 * paths, merges them into a queue saved by SharedPreUtil under "uploadQueue", and starts
 * UploadFileProgressActivity with the new records. The back button steps back one level in the
 * visible tab before it closes the screen.
 */
package com.jalletia.assistant;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletia.assistant.file.FileEventHandler;
import com.jalletia.assistant.file.FileEventHandler.FileAdapter;
import com.jalletia.assistant.file.FileEventHandler.SelectedFileCallBack;
import com.jalletia.assistant.file.FileManager;
import com.jalletia.assistant.file.FileUploadRecord;
import com.jalletia.assistant.photo.AlbumHelper;
import com.jalletia.assistant.photo.ImageBucket;
import com.jalletia.assistant.photo.ImageBucketAdapter;
import com.jalletia.assistant.photo.ImageGridAdapter;
import com.jalletia.assistant.photo.ImageGridAdapter.SelectedPhotoCallback;
import com.jalletia.assistant.photo.ImageItem;
import com.jalletia.assistant.tab.TabPageControl;
import com.jalletia.assistant.util.SharedPreUtil;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class UploadFileActivity extends Activity {
	private LinearLayout photolist_panel;
	private LinearLayout photodetail_panel;
	/**
	 * Images of the album opened most recently; it is replaced on each bucket click and is null
	 * until the first one.
	 */
	private List<ImageItem> detailPhotoList;
	private ImageGridAdapter imgAdapter;
	private TabPageControl mTabPage;
	private TextView txt_title;
	private AlbumHelper albumHelper;
	public static Bitmap bitmap = null;
	/**
	 * True while the album list panel is visible; the back button reads it to choose between going
	 * back to the list and finishing.
	 */
	private boolean IsPhotoListShow = true;
	FileManager mFileManager;
	FileAdapter mFileAdapter;
	FileEventHandler mFileHandler;
	Button mBtnUpLoadFile;
	TextView mPathLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.addActivity(this);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_uploadfile);
		setBackFunc();
		setUploadFunc();
		// initTab creates mTabPage, the panels and the file objects that the back and upload
		// listeners read. Those listeners only run after onCreate returns.
		initTab();
	}

	private void setBackFunc() {
		ImageButton btn = (ImageButton) findViewById(R.id.btn_back);
		UIWidget.setImageButtonAction(btn, R.drawable.top_active_bg);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab indices follow the order of the mTabPage.add calls in initTab: 0 is photos,
				// 1 is files.
				int cur = mTabPage.getCurShowIndex();
				switch (cur) {
				case 0:
					// Photo selections are dropped on every back press in the photo tab, whichever
					// panel is showing.
					clearPhotoSelect();
					if (!IsPhotoListShow) {
						setPhotoListShow();
					} else {
						finish();
					}
					break;
				case 1:
					if (mFileManager.getCurrentDir() != "/") {
						// Steps up one directory. It re-enables selection, stops thumbnail loading
						// for the old listing, loads the parent, then resets the path label and
						// the button text without a count.
						mFileHandler.SetCanSelect();
						mFileHandler.stopThumbnailThread();
						mFileHandler.updateDirectory(mFileManager
								.getPreviousDir());
						if (mPathLabel != null) {
							mPathLabel.setText("手机文件>"
									+ mFileManager.getCurrentDir());
						}
						if (mBtnUpLoadFile != null) {
							mBtnUpLoadFile.setText("立即上传");
						}
					} else {
						finish();
					}
					break;
				}
			}
		});
	}

	private void setUploadFunc() {
		ImageButton btn = (ImageButton) findViewById(R.id.btn_upload);
		UIWidget.setImageButtonAction(btn, R.drawable.top_active_bg);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The top upload button sends an empty list, so the progress screen opens with no
				// new records.
				ArrayList<FileUploadRecord> queue = new ArrayList<FileUploadRecord>();
				StartUpload(queue);
			}
		});
	}

	private void initTab() {
		final ViewPager viewPager = (ViewPager) findViewById(R.id.tab_vPager);
		mTabPage = new TabPageControl(this, viewPager);
		viewPager.requestDisallowInterceptTouchEvent(true);
		viewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every branch makes the same request, asking ancestor views not to take the touch
				// stream from the pager. Returning false still lets the pager handle the swipe.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					viewPager.requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					viewPager.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_MOVE:
					viewPager.requestDisallowInterceptTouchEvent(true);
					break;
				}
				return false;
			}
		});
		// 标题
		View indicator_tab_photo = findViewById(R.id.txt_tab_photo);
		View photo_tab = mTabPage.add(indicator_tab_photo, R.layout.tab_photo,
				null);

		View indicator_tab_file = findViewById(R.id.txt_tab_file);
		View file_tab = mTabPage
				.add(indicator_tab_file, R.layout.tab_file, null);

		mTabPage.run();
		ImageView bar = (ImageView) findViewById(R.id.tab_indicator_bar);
		// The indicator drawable is decoded only to read its pixel width for the moving bottom
		// bar.
		int bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.tab_indicator).getWidth();
		mTabPage.addBottomBar(bar, bmpW);

		setTabPhotoListener(photo_tab);
		setTabFileListener(file_tab);

	}

	private void setTabPhotoListener(final View root) {
		photolist_panel = (LinearLayout) root.findViewById(R.id.photolist_panel);
		photodetail_panel = (LinearLayout) root.findViewById(R.id.photodetail_panel);
		txt_title = (TextView) root.findViewById(R.id.txt_title);
		// setPhotoListShow uses the panels and title looked up just above, so it must come after
		// them.
		setPhotoListShow();
		albumHelper = AlbumHelper.getHelper();
		albumHelper.init(getApplicationContext());
		final List<ImageBucket> dataList = albumHelper.getImagesBucketList(false);
		ImageBucketAdapter adapter = new ImageBucketAdapter(this, dataList);
		final GridView gridview = (GridView) root
				.findViewById(R.id.photolist_gridview);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Each bucket click rebuilds the detail grid from that bucket's image list.
				detailPhotoList = dataList.get(position).imageList;
				setTabPhotoList(root);
			}
		});
	}

	private void setPhotoListShow() {
		photolist_panel.setVisibility(View.VISIBLE);
		photodetail_panel.setVisibility(View.GONE);
		txt_title.setText("全部照片>");
		IsPhotoListShow = true;
	}

	private void setPhotoDetailShow() {
		photolist_panel.setVisibility(View.GONE);
		photodetail_panel.setVisibility(View.VISIBLE);
		txt_title.setText("全部照片>相机照片");
		IsPhotoListShow = false;
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The adapter sends message 0 to show the nine-photo limit toast. Case 0 falls through
			// to default, which does nothing.
			switch (msg.what) {
			case 0:
				Toast.makeText(UploadFileActivity.this, "最多选择9张图片",
						Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}
	};

	/**
	 * Runs on every bucket click and replaces imgAdapter each time, so an upload click reads only
	 * the selections of the album opened last.
	 */
	private void setTabPhotoList(View root) {
		setPhotoDetailShow();
		final GridView gridView = (GridView) root.findViewById(R.id.photodetial_gridview);
		final Button btnUpload = (Button) root.findViewById(R.id.btn_upload_photo);
		// A transparent selector hides the default highlight on tapped cells.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		imgAdapter = new ImageGridAdapter(UploadFileActivity.this, detailPhotoList,
				mHandler);
		gridView.setAdapter(imgAdapter);
		imgAdapter.notifyDataSetChanged();
		btnUpload.setText("立即上传");
		imgAdapter
				.setPhotoSelectedCallBack(new SelectedPhotoCallback() {

					@Override
					public void onListen(int count) {
						// The callback's count drives the button label, for example 3 gives
						// "立即上传(3)" and 0 gives the plain label.
						if (count > 0) {
							btnUpload.setText("立即上传(" + count + ")");
						} else {
							btnUpload.setText("立即上传");
						}
					}
				});

		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					imgAdapter.notifyDataSetChanged();
			}
		});

		btnUpload.setOnClickListener(new OnUpLoadFileClickListener());
	}

	private void clearPhotoSelect(){
		// Only the items' isSelected flags are reset here; imgAdapter.map is not changed.
		if(detailPhotoList != null && detailPhotoList.size()>0){
			for(ImageItem item:detailPhotoList){
				item.isSelected = false;
			}
		}
	}
	/**
	 * When true, choosing a file returns it as this activity's result instead of opening it in a
	 * viewer.
	 */
	boolean mReturnIntent = false;

	private void returnIntentResults(File data) {
		// Resets the flag, sets RESULT_OK with a file Uri for the chosen file, and closes the
		// screen.
		mReturnIntent = false;

		Intent ret = new Intent();
		ret.setData(Uri.fromFile(data));
		setResult(RESULT_OK, ret);
		finish();
	}
	/**
	 * Handles taps in the file list by mode, by type, then by extension: it adds files to the
	 * selection, enters readable directories, or opens files with ACTION_VIEW and a MIME type
	 * picked from the extension.
	 */
	private class FileItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String item = mFileHandler.getData(position);
			boolean multiSelect = mFileHandler.isMultiSelected();

			File file = new File(mFileManager.getCurrentDir() + "/" + item);

			String item_ext = "";
			try {
				// The extension keeps its dot and is matched case-insensitively, so "song.MP3"
				// gives ".MP3". A name with no dot makes lastIndexOf return -1 and substring
				// throw. item_ext then stays empty and the file falls to the last branch.
				item_ext = item.substring(item.lastIndexOf("."), item.length());
			} catch (IndexOutOfBoundsException e) {
			}

			// Multi-select is checked first, so in that mode tapping a file only records its
			// position and path, while directories are still entered.
			if (multiSelect && !file.isDirectory()) {
				mFileAdapter.addMultiPosition(position, file.getPath());
			} else if (file.isDirectory()) {

				if (file.canRead()) {
					mFileHandler.stopThumbnailThread();
					mFileHandler.updateDirectory(mFileManager.getNextDir(item,
							false));
					mPathLabel.setText("手机文件>" + mFileManager.getCurrentDir());
				} else {
					Toast.makeText(UploadFileActivity.this, "没有权限打开该目录",
							Toast.LENGTH_SHORT).show();
				}

			} else if (item_ext.equalsIgnoreCase(".mp3")
					|| item_ext.equalsIgnoreCase(".m4a")) {

				if (mReturnIntent) {
					returnIntentResults(file);
				} else {
					Intent i = new Intent();
					i.setAction(android.content.Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(file), "audio/*");
					startActivity(i);
				}

			} else if (item_ext.equalsIgnoreCase(".jpeg")
					|| item_ext.equalsIgnoreCase(".jpg")
					|| item_ext.equalsIgnoreCase(".png")
					|| item_ext.equalsIgnoreCase(".gif")
					|| item_ext.equalsIgnoreCase(".tiff")) {

				if (file.exists()) {

					if (mReturnIntent) {
						returnIntentResults(file);
					} else {
						Intent picIntent = new Intent();
						picIntent.setAction(Intent.ACTION_VIEW);
						picIntent.setDataAndType(Uri.fromFile(file), "image/*");
						startActivity(picIntent);
					}
				}

			} else if (item_ext.equalsIgnoreCase(".m4v")
					|| item_ext.equalsIgnoreCase(".3gp")
					|| item_ext.equalsIgnoreCase(".wmv")
					|| item_ext.equalsIgnoreCase(".mp4")
					|| item_ext.equalsIgnoreCase(".ogg")
					|| item_ext.equalsIgnoreCase(".wav")) {

				if (file.exists()) {

					if (mReturnIntent) {
						returnIntentResults(file);
					} else {
						Intent movieIntent = new Intent();
						movieIntent.setAction(Intent.ACTION_VIEW);
						movieIntent.setDataAndType(Uri.fromFile(file),
								"video/*");
						startActivity(movieIntent);
					}
				}

			} else if (item_ext.equalsIgnoreCase(".pdf")) {

				if (file.exists()) {

					if (mReturnIntent) {
						returnIntentResults(file);
					} else {
						Intent pdfIntent = new Intent();
						pdfIntent.setAction(Intent.ACTION_VIEW);
						pdfIntent.setDataAndType(Uri.fromFile(file),
								"application/pdf");

						// PDF, HTML and text viewers may be missing, so these starts catch
						// ActivityNotFoundException and show a toast. The audio, image, video and
						// APK starts do not catch it.
						try {
							startActivity(pdfIntent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(UploadFileActivity.this,
									"Sorry, couldn't find a pdf viewer",
									Toast.LENGTH_SHORT).show();
						}
					}
				}

			} else if (item_ext.equalsIgnoreCase(".apk")) {

				if (file.exists()) {

					if (mReturnIntent) {
						returnIntentResults(file);
					} else {
						Intent apkIntent = new Intent();
						apkIntent.setAction(Intent.ACTION_VIEW);
						apkIntent.setDataAndType(Uri.fromFile(file),
								"application/vnd.android.package-archive");
						startActivity(apkIntent);
					}
				}

			} else if (item_ext.equalsIgnoreCase(".html")) {

				if (file.exists()) {

					if (mReturnIntent) {
						returnIntentResults(file);
					} else {
						Intent htmlIntent = new Intent();
						htmlIntent.setAction(Intent.ACTION_VIEW);
						htmlIntent.setDataAndType(Uri.fromFile(file),
								"text/html");

						try {
							startActivity(htmlIntent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(UploadFileActivity.this,
									"Sorry, couldn't find a HTML viewer",
									Toast.LENGTH_SHORT).show();
						}
					}
				}

			} else if (item_ext.equalsIgnoreCase(".txt")) {

				if (file.exists()) {

					if (mReturnIntent) {
						returnIntentResults(file);
					} else {
						Intent txtIntent = new Intent();
						txtIntent.setAction(Intent.ACTION_VIEW);
						txtIntent.setDataAndType(Uri.fromFile(file),
								"text/plain");

						try {
							startActivity(txtIntent);
						} catch (ActivityNotFoundException e) {
							txtIntent.setDataAndType(Uri.fromFile(file), "text/*");
							try {
								startActivity(txtIntent);
							} catch (ActivityNotFoundException e2) {
								Toast.makeText(UploadFileActivity.this,
										"Sorry, couldn't find a text viewer",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}

			} else {

				// Any other extension is offered to viewers as text/plain.
				if (file.exists()) {

					if (mReturnIntent) {
						returnIntentResults(file);
					} else {
						Intent generic = new Intent();
						generic.setAction(Intent.ACTION_VIEW);
						generic.setDataAndType(Uri.fromFile(file), "text/plain");
						try {
							startActivity(generic);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(
									UploadFileActivity.this,
									"Sorry, couldn't find anything to open "
											+ file.getName(),
									Toast.LENGTH_SHORT).show();
						}
					}
				}

			}

		}

	}

	private void setTabFileListener(final View root) {
		ListView listview = (ListView) root.findViewById(R.id.file_listview);
		mBtnUpLoadFile = (Button) root.findViewById(R.id.btn_upload_file);
		mFileManager = new FileManager();
		mFileManager.setShowHiddenFiles(false);
		mFileManager.setSortType(3);
		mFileHandler = new FileEventHandler(UploadFileActivity.this, mFileManager);
		mFileHandler.setShowThumbnails(true);
		// FileAdapter is an inner class of FileEventHandler, so it is created through that handler
		// instance.
		mFileAdapter = mFileHandler.new FileAdapter();
		mFileAdapter.setFileSelectedCallBack(new SelectedFileCallBack() {

			@Override
			public void onListen(int count) {
				if (count > 0) {
					mBtnUpLoadFile.setText("立即上传(" + count + ")");
				} else {
					mBtnUpLoadFile.setText("立即上传");
				}
			}
		});
		mPathLabel = (TextView) root.findViewById(R.id.path_label);
		// The handler gets the path label, the upload button and the adapter so it can update them
		// itself when the listing changes.
		mFileHandler.setUpdateLabels(mPathLabel);
		mFileHandler.setUpLoadButton(mBtnUpLoadFile);
		mFileHandler.setListAdapter(mFileAdapter);
		mFileHandler.SetCanSelect();
		listview.setAdapter(mFileAdapter);
		listview.setOnItemClickListener(new FileItemClickListener());

		// The file and photo upload buttons share one listener class, which picks its source from
		// the visible tab.
		mBtnUpLoadFile.setOnClickListener(new OnUpLoadFileClickListener());

	}

	private class OnUpLoadFileClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			int cur = mTabPage.getCurShowIndex();
			ArrayList<String> fileList = new ArrayList<String>();
			if (cur == 0) {
				// Photo paths come from imgAdapter.map. imgAdapter is created in setTabPhotoList,
				// the same place the photo upload button gets this listener.
				fileList.addAll(imgAdapter.map.values());

				if (fileList == null || fileList.size() == 0) {
					Toast.makeText(UploadFileActivity.this, "请选择要上传的照片",
							Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				fileList = mFileHandler.getMultiSelectData();
				if (fileList == null || fileList.size() == 0) {
					Toast.makeText(UploadFileActivity.this, "请选择要上传的文件",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// Records for the chosen paths are merged into the saved queue before the progress
			// screen starts.
			ArrayList<FileUploadRecord> result = UploadFileActivity.this.fillUploadQueue(fileList);
			StartUpload(result);

		}
	}

	/**
	 * Reads the list stored under "uploadQueue". On a stream, I/O or class-loading error it prints
	 * the trace and returns null.
	 */
	private ArrayList<FileUploadRecord> getUploadQueueFromCache() {
		ArrayList<FileUploadRecord> uploadQueue = null;
		try {
			uploadQueue = SharedPreUtil.getArray(this, "uploadQueue");
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return uploadQueue;
	}

	/**
	 * For each path, a new record with isFinish 0 goes into the result. In the saved queue that
	 * record is appended if the path is new; otherwise the existing entry is reset to 0, so
	 * re-chosen files are queued again without duplicates. Example: saved [a finished] and chosen
	 * [a, b] give saved [a at 0, b at 0] and result [a, b].
	 */
	private ArrayList<FileUploadRecord> fillUploadQueue(
			ArrayList<String> fileList) {
		ArrayList<FileUploadRecord> result = new ArrayList<FileUploadRecord>();
		// 旧列表
		ArrayList<FileUploadRecord> uploadQueue = getUploadQueueFromCache();

		for (String filepath : fileList) {
			int index = isHasAddToQueue(filepath, uploadQueue);

			FileUploadRecord item = new FileUploadRecord();
			item.setFilePath(filepath);
			item.setIsFinish(0);

			if (index == -1) {
				uploadQueue.add(item);
			} else {
				// The saved entry is reset, but the new record still goes into the result, so the
				// progress screen gets fresh objects for every chosen path.
				uploadQueue.get(index).setIsFinish(0);
			}
			result.add(item);
		}

		try {
			// 保存到缓存
			SharedPreUtil.saveArray(this, "uploadQueue", uploadQueue);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only the records for this selection are returned; the full saved queue stays in
		// SharedPreUtil.
		return result;
	}

	// 开始上传
	private void StartUpload(ArrayList<FileUploadRecord> fileList) {
		// An ArrayList extra goes through the Serializable overload of putExtra, so
		// FileUploadRecord must be serializable for the extra to be delivered.
		Intent intent = new Intent();
		intent.putExtra("curUploadQueue", fileList);
		intent.setClass(this, UploadFileProgressActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Compares exact path strings and returns the position of the first matching record, or -1 if
	 * none matches.
	 */
	private int isHasAddToQueue(String fileStr,
			ArrayList<FileUploadRecord> fileList) {
		for (FileUploadRecord record : fileList) {
			if (record.getFilePath().equals(fileStr))
				return fileList.indexOf(record);
		}
		return -1;
	}

}
