/*
 * Lists the saved upload queue as one row per file, showing size, type icon and status with start,
 * pause and delete buttons, and runs uploads through a bound service. onCreate takes the in-memory
 * queue from the intent; initData reloads the saved queue and appends saved unfinished files that
 * the in-memory queue lacks. fillView rebuilds every row, and building a row's listener binds the
 * service for the first unfinished file when mUploadingPath is null. Service messages reach a
 * per-row Handler that updates the row, and on completion marks the file finished, saves the queue
 * and rebuilds the rows, which starts the next file.
 */
package com.jalletia.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletia.assistant.file.FileUploadRecord;
import com.jalletia.assistant.file.ThumbnailCreator;
import com.jalletia.assistant.service.UpLoadFileService;
import com.jalletia.assistant.util.SharedPreUtil;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

// 已上传文件界面中显示上传进度及错误提示
public class UploadFileProgressActivity extends Activity {
	private ImageButton mbtnBack;
	private ImageButton mbtnClear;
	private LinearLayout mUploading;
	private ArrayList<FileUploadRecord> curUploadQueue;
	private ArrayList<FileUploadRecord> cacheUploadQueue;
	private LayoutInflater inflater;// 用于实例化列表项布局
	private Context context;
	private String display_size;
	private ThumbnailCreator mThumbnail;
	/**
	 * Binary units used only for the size label; GB is 1073741824, which still fits in an int.
	 */
	private final int KB = 1024;
	private final int MB = KB * KB;
	private final int GB = KB * KB * KB;
	/**
	 * Values of msg.what from the service: progress messages carry the total in arg1 and the
	 * amount sent in arg2, and error messages open the reconnect dialog.
	 */
	private static final int UPDATE_PROGRESS = 0;
	private static final int UPDATE_ERROR = 1;
	// The file being sent, so that rebuilding the rows neither starts it again nor starts another.
	private String mUploadingPath;
	// Every connection bound for an upload; all are unbound when the screen is destroyed.
	private ArrayList<ServiceConnection> mConnections = new ArrayList<ServiceConnection>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_uploadfileprogress);
		// initData appends to this list, so the intent has to supply a non-null queue.
		curUploadQueue = (ArrayList<FileUploadRecord>)this.getIntent().getSerializableExtra("curUploadQueue");
		context = this;
		// 创建缩略图生成器
		if (mThumbnail == null) {
			mThumbnail = new ThumbnailCreator(52, 52);
		}
		inflater = LayoutInflater.from(context);
		// initData has to fill cacheUploadQueue and initView has to find mUploading before
		// fillView reads both.
		initData();
		initView();
		fillView();
	}

	@Override
	protected void onDestroy() {
		// Each bind made by startUpload is released here, including connections whose service has
		// already disconnected.
		for (ServiceConnection conn : mConnections) {
			unbindService(conn);
		}
		super.onDestroy();
	}

	// 初始化控件
	private void initView() {
		mUploading = (LinearLayout) findViewById(R.id.uploading);
		mbtnBack = (ImageButton) findViewById(R.id.btn_back);
		mbtnClear = (ImageButton) findViewById(R.id.btn_clear);

		UIWidget.setImageButtonAction(mbtnBack, R.drawable.top_active_bg);
		
		mbtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mbtnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With entries, the first press empties and saves the stored queue and shows no
				// rows; a press on an empty list closes the screen.
				if(cacheUploadQueue.size()>0){
					cacheUploadQueue.clear();
					try {
						// 保存
						SharedPreUtil.saveArray(UploadFileProgressActivity.this,
								"uploadQueue", cacheUploadQueue);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Only the stored copy is emptied; entries already in curUploadQueue stay
					// there.
					initData();
					fillView();
				}else
					finish();
			}
		});

	}
	
	// 初始化数据,找出那些未完成上传的任务
	private void initData() {
		try {
			// 读取
			cacheUploadQueue = SharedPreUtil.getArray(
					UploadFileProgressActivity.this, "uploadQueue");
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// 对于从共享参数中得到的上传队列,分为三种情况
		// 1.完成
		// 2.未完成但是在当前上传任务队列中
		// 3.未完成但是不在当前上传任务队列中,意味着任务突然中断
					
		boolean isPrepareUpload = false;
		// Example: stored [a finished, b unfinished] with current [a] appends b; a later call
		// finds b by path and does not add it twice.
		for (FileUploadRecord file : cacheUploadQueue) {
			int isFinish = file.getIsFinish();
			isPrepareUpload = isInCurUploadQueue(file.getFilePath());
			if (isFinish == 0 && !isPrepareUpload) {//如果没在当前任务队列中但是还是未完成,那么需要把这些加到当前任务队列
				curUploadQueue.add(file);
			}
		}
	}
	
	//判断文件是否在当前上传队列中
	private boolean isInCurUploadQueue(String fileStr){
		boolean hasOne = false;
		for (FileUploadRecord file : curUploadQueue) {
			if(file.getFilePath().equals(fileStr)){
				//已经有了
				hasOne = true;
				break;
			}
		}
		return hasOne;
	}
	
	//刷新界面
	private void refreshView(){
		initData();
		fillView();
	}

	// 显示每个要上传文件的信息
	private void fillView() {
		
		// 记得先清除，再添加到mUploading组建中
		mUploading.removeAllViews();
		
		// Row i is built from entry i, so a row's child index equals its queue position, which the
		// progress handler relies on through getChildAt.
		for (int i = 0; i < cacheUploadQueue.size(); i++) {
			RelativeLayout item_uploading = (RelativeLayout) inflater.inflate(
					R.layout.item_uploading, null);
			// 给按钮设置点击事件
			setBtnClickListener(item_uploading,i);
			// 把添加的view增加进来
			mUploading.addView(item_uploading);
		}
	}

	// 如果是正在准备上传的文件
	private boolean isNeedUpload(String fileStr) {
		boolean hasOne = false;
		for (FileUploadRecord file : curUploadQueue) {
			// A row shows waiting only when its path matches an unfinished entry in
			// curUploadQueue; otherwise it shows done at 100.
			if (file.getIsFinish() == 0) {
				if (file.getFilePath().equals(fileStr)) {
					// 找到第一个
					hasOne = true;
					break;
				}
			}
		}
		return hasOne;
	}

	// 为上传控制按钮设置事件
	private void setBtnClickListener(RelativeLayout uploading_controller,int position) {
		UpLoadingBtnClickListener btnClickListener = new UpLoadingBtnClickListener(position);
		
		ImageButton btn_start = (ImageButton) uploading_controller
				.findViewById(R.id.btn_start);
		ImageButton btn_pause = (ImageButton) uploading_controller
				.findViewById(R.id.btn_pause);
		ImageButton btn_delete = (ImageButton) uploading_controller
				.findViewById(R.id.btn_delete);
		TextView upload_filename = (TextView) uploading_controller.findViewById(R.id.upload_filename);
		TextView upload_filesize = (TextView) uploading_controller.findViewById(R.id.upload_filesize);
		TextView upload_progress = (TextView) uploading_controller.findViewById(R.id.upload_progress);
		ImageView imagetype = (ImageView) uploading_controller.findViewById(R.id.imagetype);
		ProgressBar progressbar = (ProgressBar) uploading_controller.findViewById(R.id.progressbar);
		
		//获得文件的大小显示
		FileUploadRecord record = cacheUploadQueue.get(position);
		File file = new File(record.getFilePath());
		// File.length() gives 0 for a missing file, so such a row shows "0.00 bytes".
		double size = file.length();
		// A size of exactly GB, MB or KB shows in that unit, e.g. 1024 as "1.00 Kb".
		if (size >= GB) {
			display_size = String.format("%.2f Gb ", size / GB);
		} else if (size < GB && size >= MB) {
			display_size = String.format("%.2f Mb ", size / MB);
		} else if (size < MB && size >= KB) {
			display_size = String.format("%.2f Kb ", size / KB);
		} else {
			display_size = String.format("%.2f bytes ", size);
		}
		upload_filesize.setText(display_size);
		upload_filename.setText(file.getName());
		if(isNeedUpload(record.getFilePath())){
			upload_progress.setText("等待上传");
			progressbar.setProgress(0);
		}else{
			upload_progress.setText("上传完成");
			progressbar.setProgress(100);
		}
		

		// 设置按钮点击事件
		btn_start.setOnClickListener(btnClickListener);
		btn_pause.setOnClickListener(btnClickListener);
		btn_delete.setOnClickListener(btnClickListener);
		
		// 拿到文件的扩展名,设置图标
		String ext = file.getName();
		// A name without a dot has lastIndexOf -1, so the whole name is compared; unmatched
		// extensions get the text icon.
		String sub_ext = ext.substring(ext.lastIndexOf(".") + 1);
		if (sub_ext.equalsIgnoreCase("pdf")) {
			imagetype.setImageResource(R.drawable.pdf);
		} else if (sub_ext.equalsIgnoreCase("mp3") || sub_ext.equalsIgnoreCase("wma") 
				|| sub_ext.equalsIgnoreCase("m4a") || sub_ext.equalsIgnoreCase("m4p")) {
			imagetype.setImageResource(R.drawable.music);
		} else if (sub_ext.equalsIgnoreCase("png")||sub_ext.equalsIgnoreCase("jpg")
				 ||sub_ext.equalsIgnoreCase("jpeg")||sub_ext.equalsIgnoreCase("gif")
				  ||sub_ext.equalsIgnoreCase("tiff")) {
			imagetype.setImageResource(R.drawable.image);
		} else if (sub_ext.equalsIgnoreCase("zip") || sub_ext.equalsIgnoreCase("gzip") 
				||sub_ext.equalsIgnoreCase("gz")) {
			imagetype.setImageResource(R.drawable.zip);
		} else if (sub_ext.equalsIgnoreCase("m4v") || sub_ext.equalsIgnoreCase("wmv") 
				|| sub_ext.equalsIgnoreCase("3gp") || sub_ext.equalsIgnoreCase("mp4") ) {
			imagetype.setImageResource(R.drawable.movies);
		} else if (sub_ext.equalsIgnoreCase("doc") || sub_ext.equalsIgnoreCase("docx")) {
			imagetype.setImageResource(R.drawable.word);
		} else if (sub_ext.equalsIgnoreCase("xls") || sub_ext.equalsIgnoreCase("xlsx")) {
			imagetype.setImageResource(R.drawable.excel);
		} else if (sub_ext.equalsIgnoreCase("ppt") || sub_ext.equalsIgnoreCase("pptx")) {
			imagetype.setImageResource(R.drawable.ppt);
		} else if (sub_ext.equalsIgnoreCase("html")) {
			imagetype.setImageResource(R.drawable.html32);
		} else if (sub_ext.equalsIgnoreCase("xml")) {
			imagetype.setImageResource(R.drawable.xml32);
		} else if (sub_ext.equalsIgnoreCase("conf")) {
			imagetype.setImageResource(R.drawable.config32);
		} else if (sub_ext.equalsIgnoreCase("apk")) {
			imagetype.setImageResource(R.drawable.appicon);
		} else if (sub_ext.equalsIgnoreCase("jar")) {
			imagetype.setImageResource(R.drawable.jar32);
		} else {
			imagetype.setImageResource(R.drawable.text);
		}
	}

	// 控制按钮监听器
	private class UpLoadingBtnClickListener implements
			View.OnClickListener {
		
		private Intent service;
		private Assistant.IUploadFileProgressHandler ibinder;
		private UpLoadServiceConnection conn;
		// 任务在上传队列中的位置
		private int position;
		// The task's file, which finds its row again after the rows are rebuilt.
		private String path;

		// 构造器
		public UpLoadingBtnClickListener(int position) {
			// Position is fixed when the row is built; after a delete the views are rebuilt so
			// each listener gets the new index, and the handler looks its row up by path.
			this.position = position;
			// The path is read before orderUpload, because startUpload records it as the file
			// being sent.
			this.path = cacheUploadQueue.get(position).getFilePath();
			// 如果是当前上传队列中的第一个没有完成上传的文件,那么就开始上传
			orderUpload(this.position);
		}

		private void orderUpload(int position) {
			FileUploadRecord record = cacheUploadQueue.get(position);
			// Only the first unfinished file in curUploadQueue starts on its own, and only when no
			// file is being sent, so a refresh starts one upload at a time.
			if (isFirstNeedUpload(record.getFilePath()) && mUploadingPath == null) {
				startUpload();
			}
		}

		// 删除队列
		private void removeQueue() {
			// 还要设置当前正在上传的文件FileUploadRecord的isfinish为1
			setCurUploadFinish(position);
			// setCurUploadFinish reads the record at position, so it has to run before this
			// removal; marking it finished also stops isFirstNeedUpload from choosing it again.
			cacheUploadQueue.remove(position);
			// 更新共享参数
			saveToQueue();
			// 刷新视图
			refreshView();
		}

		private void setCurUploadFinish(int position) {
			FileUploadRecord record = cacheUploadQueue.get(position);
			// Only the first entry with a matching path is marked.
			for (FileUploadRecord file : curUploadQueue) {
				if (file.getFilePath().equals(record.getFilePath())) {
					file.setIsFinish(1);
					break;
				}
			}
		}

		// 更新共享参数
		private void saveToQueue() {
			try {
				// 更新
				SharedPreUtil.saveArray(UploadFileProgressActivity.this,
						"uploadQueue", cacheUploadQueue);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onClick(View view) {
			int view_id = view.getId();
			if (view_id == R.id.btn_start) {
				// The start button stays disabled until the handler sees the upload complete and
				// re-enables it.
				view.setEnabled(false);
				// 开始上传
				startUpload();
			} else if (view_id == R.id.btn_pause) {
				// Pause shows only a toast and does not affect the service.
				Toast.makeText(UploadFileProgressActivity.this.context, "点击了暂停按钮",
						300).show();

			} else if (view_id == R.id.btn_delete) {
				// 删除并保存队列
				removeQueue();
			}
		}

		// 开始上传
		private void startUpload() {
			// The upload begins later, in onServiceConnected; binding is asynchronous.
			service = new Intent(UploadFileProgressActivity.this.context, UpLoadFileService.class);
			conn = new UpLoadServiceConnection();
			UploadFileProgressActivity.this.bindService(service, conn, Context.BIND_AUTO_CREATE);
			mConnections.add(conn);
			// Set right away so rows built before the connection arrives do not start a second
			// upload.
			mUploadingPath = path;
		}

		// 与上传服务的连接,连接后开始上传
		private class UpLoadServiceConnection implements ServiceConnection {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// 开始上传
				ibinder = (Assistant.IUploadFileProgressHandler) service;
				// The path was taken when the row was built, so a delete before the connection
				// arrives does not change the file.
				ibinder.startUpload(handler, path);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The connection stays in mConnections, so onDestroy still unbinds it.
				conn = null;
				ibinder = null;
			}
		}
		
		// 处理上传进度与错误消息
		Handler handler = new Handler() {
			// The Handler was created on the thread that built the listener, the UI thread here,
			// so this runs there and may touch views.
			public void handleMessage(Message msg) {
				int key = msg.what;
				// Deleting a row rebuilds the rows, so the row is found by the file's path.
				for (position = 0; position < cacheUploadQueue.size()
						&& !cacheUploadQueue.get(position).getFilePath().equals(path); position++)
					;
				switch (key) {
					case UPDATE_PROGRESS:// 更新当前文件上传进度
						// The row of a deleted file is gone: nothing is shown, and when the file
						// is done the next one starts.
						if (position == cacheUploadQueue.size()) {
							// arg2 reaching arg1 means the whole file was sent.
							if (msg.arg2 >= msg.arg1) {
								mUploadingPath = null;
								refreshView();
							}
							break;
						}
						TextView progress = (TextView) mUploading.getChildAt(position).
							findViewById(R.id.upload_progress);
						ImageButton btn_start = (ImageButton) mUploading.getChildAt(position).findViewById(R.id.btn_start);
						
						int nAll = msg.arg1;
						int nHasUploaded = msg.arg2;
						
						NumberFormat numberFormat = NumberFormat.getInstance();
						// 设置精确到小数点后2位
						numberFormat.setMaximumFractionDigits(2);
						ProgressBar progress_bar = (ProgressBar) mUploading
								.getChildAt(position).findViewById(R.id.progressbar);
						// Example: arg1 400 and arg2 100 set max 400, progress 100 and the label
						// to 25%.
						if (nHasUploaded < nAll) {
							progress_bar.setMax(nAll);
							progress_bar.setProgress(nHasUploaded);
							// 开始更新进度
							String percent = numberFormat
									.format((float) nHasUploaded / (float) nAll * 100);
							progress.setText("已上传 " + percent + "%");
						} else {
							// 恢复按钮点击事件
							btn_start.setEnabled(true);
							// 在上传队列中标记为完成
							cacheUploadQueue.get(position).setIsFinish(1);
							// Saves the finished flag first, then marks curUploadQueue so the next
							// refresh's isFirstNeedUpload skips this file.
							saveToQueue();
							setCurUploadFinish(position);
							progress_bar.setProgress(nHasUploaded);
							progress.setText("上传完成");
							// Cleared before refreshView so rebuilding the rows can start the next
							// unfinished file.
							mUploadingPath = null;
							// 刷新视图
							refreshView();
						}
						break;
					case UPDATE_ERROR:
						// Any error opens the dialog; the row and mUploadingPath are left as they
						// were.
						onConnectionStop();
						break;
					default:
						break;
				}
			}
		};
	}

	// 只判断未完成列表中的第一个文件
	private boolean isFirstNeedUpload(String fileStr) {
		// Example: current [a finished, b, c] gives the unfinished list [b, c], so only b returns
		// true.
		boolean hasOne = false;
		// Only the first unfinished entry is ever compared.
		ArrayList<FileUploadRecord> list = getNoFinishList();
		Iterator<FileUploadRecord> iterator = list.iterator();
		if (iterator.hasNext()) {
			FileUploadRecord file = iterator.next();
			if (file.getIsFinish() == 0) {
				if (file.getFilePath().equals(fileStr)) {
					hasOne = true;
				}
			}
		}
		return hasOne;
	}

	private ArrayList<FileUploadRecord> getNoFinishList() {
		ArrayList<FileUploadRecord> tmp = new ArrayList<FileUploadRecord>();
		for (FileUploadRecord file : curUploadQueue) {
			if (file.getIsFinish() == 0) {
				tmp.add(file);
			}
		}
		return tmp;
	}
	
	public void onConnectionStop() {
		// Posted to the UI thread, so the method can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 让沟通面板在界面上弹出来
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							UploadFileProgressActivity.this);
					builder.setTitle("出现错误");
					builder.setMessage("连接中断，请重新连接。");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Confirming closes this screen and opens the service list.
									UploadFileProgressActivity.this.finish();
									Intent intent = new Intent(
											UploadFileProgressActivity.this, ServiceListActivity.class);
									startActivity(intent);
								}
							});
					builder.create().show();
				} catch (Exception e) {
					Log.e("onConnectionStop run", e.getMessage());
				}
			}
		});

	}

}
