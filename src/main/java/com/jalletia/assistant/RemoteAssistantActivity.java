/*
 * Runs the remote-control screen for one host, whose IP arrives in the launching intent. onCreate
 * builds two swipeable tabs, a mouse pad and a slideshow page, and wires toolbar buttons that send
 * messages through the active Assistant. Callbacks from the Assistant's receive thread come back
 * into this activity and are mostly posted to the UI thread. If no connection is open,
 * ReconnectCls opens one, and every failure path ends in onConnectionStop, which shows a dialog
 * and closes the screen. Taking a photo starts the camera with a target path, then
 * onActivityResult reads the image bytes and rotation and uploads them, and progress is reported
 * back to onUploadPhotoProgress. The PPTSimulator survives configuration changes and is rebound to
 * each new set of views.
 */
package com.jalletia.assistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalletia.assistant.tab.TabPageControl;
import com.jalletia.assistant.util.AppConfig;
import com.jalletia.assistant.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives both control events and photo upload progress; handlers that touch views from another
 * thread post their work with runOnUiThread.
 */
public class RemoteAssistantActivity extends Activity implements IAssistantControlEventNotify, Assistant.IUploadPhotoProgressHandler
{
	private TabPageControl mTabPage;
	/**
	 * Restored in onCreate from the retained instance, then created or rebound in setPPTListener;
	 * the PPT callbacks dereference it, so they rely on initTab having already run.
	 */
	private PPTSimulator mPPTSimulator = null;

	/**
	 * One simulator per touch surface: the mouse pad here, and the current slide and control panel
	 * below; all three are built inside initTab.
	 */
	private MouseSimulator mMouseSimulator_mousepanel = null;
	private MouseSimulator mMouseSimulator_pptpage = null;
	private MouseSimulator mMouseSimulator_pptpanel = null;
	
	/**
	 * Taken from the intent extra "ip"; ReconnectCls uses it both as the address and as the key
	 * for the saved password.
	 */
	private String mCurIp = "";

	private ReconnectCls mReconnectCls = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// Read before super.onCreate; it is null on a first launch, and setPPTListener then
			// creates a fresh simulator.
			mPPTSimulator = (PPTSimulator) getLastNonConfigurationInstance();
			super.onCreate(savedInstanceState);
			ExitApplication.addActivity(this);
			// The window feature must be requested before setContentView, or the request is
			// rejected.
			this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE); 
			this.setContentView(R.layout.activity_remote_assistant);
			
			Bundle b = this.getIntent().getExtras();
			mCurIp = b.getString("ip");
			if (savedInstanceState != null)
				mPhotoPath = savedInstanceState.getString("photoPath");
			
			// Created before the connection branch below, which may call Reconnect on it.
			mReconnectCls = new ReconnectCls();
			
			setBackFunc();

			// Builds the tabs and all three mouse simulators that the write toggle later updates
			// on each click.
			initTab();

			setTakePhotoListener();
			setTakeFileListener();
			setSwitchWriteOrMoveMouseListener();
			setSwitchMousePointListener();
			setKeyboardListener();
			setSwitchMonitorListener();

			// An assistant left connected by the previous screen is reused and its receive thread
			// reports to this screen; otherwise a new connection is made to mCurIp.
			if (Assistant.getActiveAssistant()!=null) 
			{
				Assistant.getActiveAssistant().startTCPRecvThread(this);
			}
			else
			{
				mReconnectCls.Reconnect();
			}
		}
		catch(Exception eX)
		{
			// Any setup failure is shown as a short toast and logged, and the screen stays open in
			// whatever state it reached.
			Toast.makeText(this.getApplicationContext(), "\u542f\u52a8\u8fc7\u7a0b\u4e2d\u53d1\u751f\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u542f\u52a8\u3002", Toast.LENGTH_SHORT).show();
			LogUtil.LogException("RemoteAssistantActivity.onCreate", eX);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The camera may outlive this instance, so the path it writes to is kept for the next one.
		outState.putString("photoPath", mPhotoPath);
	}

	@Override
	public Object onRetainNonConfigurationInstance()//获取非配置改变的实例
	{
		// The object returned here is what getLastNonConfigurationInstance hands to the next
		// instance in onCreate.
		return mPPTSimulator;
	}
	
	/// <summary>
	/// 设置鼠标模拟
	/// </summary>
	private void setMouseSimulator(View root)
	{
		//取得当前手机的分辨率
		DisplayMetrics metric = new DisplayMetrics();
		// The metrics are filled before any simulator is built, and densityDpi is captured as
		// final so the wheel listener below can scale scroll distances.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		final int densityDpi = metric.densityDpi;

		// The mouse pad gets no PPTSimulator, unlike the two slide surfaces in setPPTListener.
		mMouseSimulator_mousepanel = new MouseSimulator(metric, this, null);
		root.findViewById(R.id.mouse_panel).setOnTouchListener(mMouseSimulator_mousepanel);

		Button btn_left = (Button)root.findViewById(R.id.btn_leftmouse);
		UIWidget.setButtonAction(btn_left,
				R.drawable.btn_mousekey_normal,
				R.drawable.btn_mousekey_active,
				Color.parseColor("#FFFFFF"),
				Color.parseColor("#d3d3d3")
				);
		//200毫秒内再次点击则发送双击，否则发送单击
		btn_left.setOnClickListener(new View.OnClickListener()
		{
        	// True while a first tap waits out its 200 ms window; it is shared between the UI
        	// thread and the waiting thread.
        	private boolean isInWaitNextClick = false;
        	private Thread mwaitThread = null;
        	
			@Override
			public void onClick(View v)
			{
        		// A second tap inside the window clears the flag and wakes the sleeper early.
        		// Example: tap at 0 ms, tap at 120 ms; the thread wakes, sees false and sends a
        		// double click. With no second tap, the flag is still true after 200 ms and a
        		// single click is sent.
        		if (isInWaitNextClick)
        		{
        			isInWaitNextClick = false;
        			if (mwaitThread!=null)
        			{
        				mwaitThread.interrupt();
        			}
        		}
        		else
        		{
        			// The wait runs on its own thread so the 200 ms sleep never blocks the UI
        			// thread.
        			Thread t = new Thread() 
        			{
            			@Override
            			public void run() 
            			{
            				try
            				{
                				try {
    								Thread.sleep(200);
    							} catch (InterruptedException e) {
    							}
                				// Drops the reference once the wait is over, so a later tap does
                				// not interrupt a thread that is already past its sleep.
                				mwaitThread = null;

    							Assistant ass = Assistant.getActiveAssistant();
                        		if (isInWaitNextClick)
                        		{
                        			ass.sendMouseLeftClickMsg();
                        		}
                        		else
                        		{
                        			ass.sendMouseLeftDoubleClickMsg();
                        		}
                        		// Reset so the next tap starts a new wait instead of being read as
                        		// a second tap.
                        		isInWaitNextClick = false;
            				}
                    		catch(Exception eX)
                    		{
                    		}
                		};
            		};
            		// Set before the thread starts, so a second tap always sees it.
            		isInWaitNextClick = true;
            		t.start();
            		mwaitThread = t;
        		}
			}
		});
		Button btn_right = (Button)root.findViewById(R.id.btn_rightmouse);
		UIWidget.setButtonAction(btn_right,
				R.drawable.btn_mousekey_normal,
				R.drawable.btn_mousekey_active,
				Color.parseColor("#FFFFFF"),
				Color.parseColor("#d3d3d3")
				);
		// The right button sends one right click at once, with no double-click wait.
		btn_right.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Assistant ass = Assistant.getActiveAssistant();
				ass.sendMouseRightClickMsg();
			}
		});
		View scroll = root.findViewById(R.id.scroll_mouse);
		scroll.setOnTouchListener(new View.OnTouchListener()
		{
			 // mLastY is reset on ACTION_UP, so the next gesture starts from its own first move.
			 float mLastY = 0;
			
		     @Override 
		     public boolean onTouch(View v, MotionEvent event) 
		     {
		    	 switch(event.getAction())
		    	 {
		    	 	case  MotionEvent.ACTION_MOVE:
		    	 		// The first move of a gesture only sets the baseline, so it sends a zero
		    	 		// delta. Example: moves at y=300 and then y=280 send 0 and then -20, each
		    	 		// with densityDpi.
		    	 		if (mLastY==0) mLastY = event.getY();
		    	 		float moveY = event.getY() - mLastY;
		    	 		mLastY = event.getY();

		    	 		Assistant ass = Assistant.getActiveAssistant();
		    	 		ass.sendMouseWheelMsg(densityDpi, moveY);
		    	 		break;
		    	 	case MotionEvent.ACTION_UP:
		    	 		mLastY = 0;
		    	 		break;
		    	 	default:
		    	 		break;
		    	 }
		    	 // Returning true keeps the view receiving the rest of the gesture, including the
		    	 // ACTION_UP that resets mLastY.
		    	 return true;
		     } 
		});
	}

	private void setBackFunc()
	{
		ImageButton btn = (ImageButton)this.findViewById(R.id.btn_back);
		UIWidget.setImageButtonAction(btn, R.drawable.top_active_bg);
		// The back button only finishes this screen; the connection is left to its owner.
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
    private void initTab()
    {
		final ViewPager viewPager = (ViewPager)findViewById(R.id.tab_vPager);
		mTabPage = new TabPageControl(this, viewPager);
		
		//因为用到了ViewPager和Gallery。如果Gallery滑动到头，向右继续滑动时，ViewPager会滑动到下一页。
		viewPager.requestDisallowInterceptTouchEvent(true);//不发送父控件Touch事件
        // Every down, move, up and cancel event re-asserts the request, because one request lasts
        // only for the current gesture.
        viewPager.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override 
            public boolean onTouch(View v, MotionEvent event) 
            {
	            switch(event.getAction()) 
	            {
		            case MotionEvent.ACTION_DOWN:
		            	viewPager.requestDisallowInterceptTouchEvent(true);//不发送父控件Touch事件
		            	break;
		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_CANCEL:
		            	viewPager.requestDisallowInterceptTouchEvent(true);//不发送父控件Touch事件
		            	break;
		            case MotionEvent.ACTION_MOVE:
		            	viewPager.requestDisallowInterceptTouchEvent(true);//不发送父控件Touch事件
		            	break;
	            }
		        // Returning false lets the pager still run its own swipe handling after the
		        // request is made.
		        return false;
            }
        });

		//添加鼠标界面
		View indicator_tab_mouse = findViewById(R.id.txt_tab_mouse);
		// The mouse page is added first and the PPT page second, which sets their tab order; add
		// returns the inflated root that the setup methods below search.
		View mouse_tab = mTabPage.add(indicator_tab_mouse, R.layout.tab_mouse, null);
		
		//添加PPT界面
		View indicator_tab_ppt = findViewById(R.id.txt_tab_ppt);
		View ppt_tab = mTabPage.add(indicator_tab_ppt, R.layout.tab_ppt, null);
		
		// run is called only after both pages are added; the indicator bar is sized afterwards
		// from the width of the indicator bitmap.
		mTabPage.run();

		ImageView bar = (ImageView) findViewById(R.id.tab_indicator_bar);
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.tab_indicator);
        // 获取图片宽度
        int bmpW = bmp.getWidth();
        mTabPage.addBottomBar(bar, bmpW);
        
        
        // Both setup calls look up controls inside the tab roots, so they must follow the add
        // calls above.
        setMouseSimulator(mouse_tab);
        setPPTListener(ppt_tab);
    }

	/// <summary>
	/// 连接断开
	/// </summary>
    @Override
	public void onConnectionStop(final Exception eX)
    {
		// Called from the receive thread and from ReconnectCls callbacks, so the dialog is built
		// on the UI thread; eX is null when a password was rejected.
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					LogUtil.LogException("\u8fde\u63a5\u4e2d\u65ad\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u3002\u9519\u8bef\u539f\u56e0", eX);
					
					AlertDialog.Builder b = new AlertDialog.Builder(RemoteAssistantActivity.this);
					b.setTitle("\u51fa\u73b0\u9519\u8bef");
					b.setMessage("\u8fde\u63a5\u4e2d\u65ad\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u3002");
					b.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Confirming the dialog closes the screen, because it has no working
							// connection.
							finish();
						}
					});
					b.create().show();
				}
				catch(Exception e)
				{
					Log.e("onConnectionStop run", e.getMessage());
				}
			}
		});
	}

	/// <summary>
	/// 收到键盘启用消息时，强制显示键盘
	/// </summary>
	@Override
	public void onRecvKeyboardEnable()
	{
		// Shows the soft keyboard against the keyboard button, which setKeyboardListener made
		// focusable so its key listener receives the typed keys.
		View btn = this.findViewById(R.id.btn_keyboard);
		((InputMethodManager)getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(btn, InputMethodManager.SHOW_FORCED);//强制显示键盘。
	}
    
	/// <summary>
	/// 收到键盘禁用消息时，隐藏键盘
	/// </summary>
	@Override
	public void onRecvKeyboardDisable()
	{
		// Uses the button's window token, because hideSoftInputFromWindow needs a window rather
		// than a view.
		View btn = this.findViewById(R.id.btn_keyboard);
		InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(btn.getWindowToken(), 0);
	}

	@Override
	public void onRecvPPTPlayError()
	{
		// The PPT callbacks arrive off the UI thread, so each one posts to it and passes the
		// message body on to the simulator unchanged.
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				mPPTSimulator.onRecvPPTPlayError();
			}
		});
	}

	@Override
	public void onRecvPPTCurrentSlideNumber(final byte[] msgbody)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mPPTSimulator.onRecvPPTCurrentSlideNumber(msgbody);
			}
		});
	}
	
	@Override
	public void onRecvPPTSlidePicture(final byte[] msgbody)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mPPTSimulator.onRecvPPTSlidePicture(msgbody);
			}
		});
	}

	/// <summary>
	/// 设置PPT控件
	/// </summary>
	private void setPPTListener(View root)
	{
		// The play button starts invisible; it is handed to the simulator along with the other
		// controls.
		root.findViewById(R.id.ppt_btn_playPPT).setVisibility(View.INVISIBLE);

		ImageButton playButton = (ImageButton)root.findViewById(R.id.ppt_btn_playPPT);
		UIWidget.setImageButtonAction(playButton, R.drawable.btn_play_normal, R.drawable.btn_play_active);
		
		ImageButton closeButton = (ImageButton)root.findViewById(R.id.ppt_btn_closePPT);
		UIWidget.setImageButtonAction(closeButton, R.drawable.btn_close_normal, R.drawable.btn_close_active);
		
		ImageButton beforeButton = (ImageButton)root.findViewById(R.id.ppt_btn_beforepage);
		UIWidget.setImageButtonAction(beforeButton, R.drawable.btn_prev_normal, R.drawable.btn_prev_active);
		
		ImageButton nextButton = (ImageButton)root.findViewById(R.id.ppt_btn_nextpage);
		UIWidget.setImageButtonAction(nextButton, R.drawable.btn_next_normal, R.drawable.btn_next_acitve);
		
		ImageView currentSlideImageView = (ImageView)root.findViewById(R.id.ppt_currentpage);
		Gallery previewGallery = (Gallery)root.findViewById(R.id.ppt_preview);
		
		// A first launch builds a new simulator; after recreation, the retained one is bound to
		// this instance's new views, and refreshUI redraws them from the state it kept.
		if (mPPTSimulator==null)
		{
			mPPTSimulator = new PPTSimulator(
				playButton,
				closeButton,
				beforeButton,
				nextButton,
				currentSlideImageView,
				previewGallery,
				this
			);
		}
		else
		{
			mPPTSimulator.bind(
				playButton,
				closeButton,
				beforeButton,
				nextButton,
				currentSlideImageView,
				previewGallery,
				this
			);
			mPPTSimulator.refreshUI();
		}

		//当前页面设置
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Both slide surfaces get their own simulator that holds the PPTSimulator, so touches
		// there can reach the slideshow as well as the mouse.
		mMouseSimulator_pptpage = new MouseSimulator(metric, this, mPPTSimulator);
		root.findViewById(R.id.ppt_currentpage).setOnTouchListener(mMouseSimulator_pptpage);
		
		//控件区域
		mMouseSimulator_pptpanel = new MouseSimulator(metric, this, mPPTSimulator);
		root.findViewById(R.id.ppt_panel).setOnTouchListener(mMouseSimulator_pptpanel);
	}

	/// <summary>
	/// 切换显示器。
	/// </summary>
	private void setSwitchMonitorListener()
	{
		ImageButton btn = (ImageButton)this.findViewById(R.id.btn_switchmonitor);
		UIWidget.setImageButtonAction(btn, R.drawable.active_bg);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Assistant ass = Assistant.getActiveAssistant();
				ass.sendSwitchMonitorMsg();
			}
		});
	}

	/// <summary>
	/// 切换鼠标移动或写字状态
	/// </summary>
	private void setSwitchWriteOrMoveMouseListener()
	{
		//切换写字或移动鼠标的位置
		ImageButton btn = (ImageButton)this.findViewById(R.id.btn_write);
		UIWidget.setImageButtonAction(btn, R.drawable.active_bg);
		btn.setOnClickListener(new View.OnClickListener()
		{
				// The mode lives in this listener, so it starts as false on every new activity
				// instance, even after recreation.
				private boolean isWrite = false;

				@Override
				public void onClick(View v)
				{
					isWrite = !isWrite;

					// All three surfaces are switched together so they always agree on the mode;
					// the simulators must already exist from initTab.
					mMouseSimulator_mousepanel.setIsWrite(isWrite);
					mMouseSimulator_pptpage.setIsWrite(isWrite);
					mMouseSimulator_pptpanel.setIsWrite(isWrite);
				}
		});
	}

	/// <summary>
	/// 切换鼠标形状
	/// </summary>
	private void setSwitchMousePointListener()
	{
		ImageButton btn = (ImageButton)this.findViewById(R.id.btn_pen);
		UIWidget.setImageButtonAction(btn, R.drawable.active_bg);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Assistant ass = Assistant.getActiveAssistant();
				ass.sendSwitchMouseShapeMsg();
			}
		});
	}

	/// <summary>
	/// KEY相关消息
	/// </summary>
	private void setKeyboardListener()
	{
		// Declared final so the click and key listeners can refer to the same button.
		final ImageButton btn = (ImageButton)this.findViewById(R.id.btn_keyboard);
		UIWidget.setImageButtonAction(btn, R.drawable.active_bg);

		//点击时显示键盘
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = ((InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE));
				imm.showSoftInput(btn, InputMethodManager.SHOW_FORCED);//强制显示键盘。
			}
		});

		//添加键盘处理按键消息功能
		//(1). 回车键 透传给服务器
		//(2). 回删键 透传给服务器
		//(3). 写字键 透传给服务器
		btn.setFocusable(true);
    	// Focus in touch mode lets the button keep focus after a tap, so soft keyboard events
    	// reach the key listener below.
    	btn.setFocusableInTouchMode(true);
		btn.setOnKeyListener(new View.OnKeyListener()
		{
			  @Override
		      public boolean onKey(View v, int keyCode, KeyEvent e)
		      {
				  boolean ret = false;
				  // Back is left unhandled so the system can still close the keyboard or the
				  // screen.
				  if (keyCode == KeyEvent.KEYCODE_BACK)
				  {
					  ret = false;
				  }
				  else if (e.getAction()==KeyEvent.ACTION_UP)
				  {
					  ret = true;
				  }
				  else
				  {
					  Assistant ass = Assistant.getActiveAssistant();
					  switch(keyCode)
					  {
						  case KeyEvent.KEYCODE_DEL:
						  {
							  // Each delete key press removes one character on the host.
							  ass.sendDeleteTextMsg(1);
							  break;
						  }
						  case KeyEvent.KEYCODE_ENTER://回车
						  {
							  ass.sendEnterTextMsg();
							  break;
						  }
						  case KeyEvent.KEYCODE_UNKNOWN://输入KeyChars
						  {
							  // KEYCODE_UNKNOWN is what multi-character input arrives as; the
							  // whole string from getCharacters is sent at once.
							  String text = e.getCharacters();
							  ass.sendWriteTextMsg(text);
							  break;//发送过去
						  }
						  default://输入文字
						  {
							  //把ascii码发过去
							  KeyCharacterMap keyMap = KeyCharacterMap.load(e.getDeviceId());  
							  // Maps the key code and its meta state, such as shift, to a
							  // character code; a key with no printable character gives 0.
							  int keyChar = keyMap.get(keyCode, e.getMetaState());  

							  try
							  {
								  byte[] arrValue = Transfer.intToBytes(keyChar);
								  // Only the lowest byte of the big-endian int is kept, as a Latin-1
								  // character, so a code point above 255 is truncated; e.g. 'a' gives
								  // 0x00000061 and sends "a". A non-printing key (0) sends nothing.
								  byte[] arrAscii = new byte[]{arrValue[3]};
								  String s = new String(arrAscii,"ISO-8859-1");
								  
								  if (keyChar != 0)
								  	ass.sendWriteTextMsg(s);
							  }
							  catch(Exception eX)
							  {
							  }
						  }
					}

					// Every key event other than back and key-up is consumed, even one that sent
					// nothing.
					ret = true;
				  }
	    		  return ret;
		      }
		});
	}

	/// <summary>
	/// 设置拍照控件
	/// </summary>
	private void setTakePhotoListener()
	{
		ImageButton btn = (ImageButton) this.findViewById(R.id.btn_TakePhoto_send);
		UIWidget.setImageButtonAction(btn, R.drawable.active_bg);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Starts the camera; the upload itself happens in onActivityResult.
				takePhotoAndSend();
			}
		});
	}

	/// <summary>
	/// 选择文件
	/// </summary>
	private void setTakeFileListener()
	{
		ImageButton btn = (ImageButton) this.findViewById(R.id.btn_TakeFile_send);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The file screen is started without a request code, so no result comes back here.
				Intent intent = new Intent(RemoteAssistantActivity.this, UploadFileActivity.class);
				RemoteAssistantActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Set by takePhotoAndSend, restored in onCreate and read in onActivityResult, so a recreated
	 * instance still finds the camera's output file.
	 */
	private String mPhotoPath = "";
	/**
	 * 拍照
	 */
	private void takePhotoAndSend()
	{
		Date now = new Date(); 
		// Names files by year, month, day, hour, minute and second, so two photos taken within the
		// same second share a name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd_HHmmss");


		String SDCARD = Environment.getExternalStorageDirectory()+"/";
		String basePath =SDCARD + "LJY/LJYPhoto/";

		File dir = new File(basePath);
		// The result of mkdirs is not checked; a folder that already exists is fine.
		dir.mkdirs();

		mPhotoPath = basePath + formatter.format(now) + ".jpg";


		// 照相
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Giving a file Uri in EXTRA_OUTPUT makes the camera write the full image to mPhotoPath,
		// so the returned intent may carry no data.
		Uri uri = Uri.fromFile(new File(mPhotoPath));
		
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		// Rotation is unlocked before the camera starts; mPhotoPath is saved with the instance
		// state, so it survives if the activity is recreated.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// Request code 0 is the value onActivityResult checks to recognize the camera result.
		startActivityForResult(intent, 0);
	}

	@Override
	public void onUploadPhotoProgress(final int nAll, final int nHasUploaded)
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					// The dialog is created once and reused for every later upload from this
					// instance.
					if (mUploadPhotoProgressDialog == null) 
					{
						mUploadPhotoProgressDialog = new ProgressDialog(RemoteAssistantActivity.this);
						mUploadPhotoProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					}

					mUploadPhotoProgressDialog.setMax(nAll);
					mUploadPhotoProgressDialog.setProgress(nHasUploaded);
	
					mUploadPhotoProgressDialog.setTitle("\u6570\u636e\u4e0a\u4f20\u4e2d");
					mUploadPhotoProgressDialog.show();
	
					// Hidden instead of dismissed so the same dialog can be shown again. Example:
					// nAll=1000 with 400 shows 400/1000; a later 1000 hides it.
					if (nHasUploaded >= nAll)
					{
						mUploadPhotoProgressDialog.hide();
					}
				}
				catch(Exception eX)
				{
					LogUtil.LogException("takephoto.onProgress", eX);
				}
			}
		});
	}
	ProgressDialog mUploadPhotoProgressDialog = null;

	/**
	 * Holds the image bytes and the rotation in degrees: 0, 90, 180 or 270 from EXIF, or the value
	 * of the media ORIENTATION column.
	 */
	private class PhotoData
	{
		public byte[] PictureData;//图片
		public int Angle;

		public PhotoData(byte[] arrPictureData, int angle)
		{
			PictureData = arrPictureData;//图片
			Angle = angle;//角度
		}
	}


	@Override
	@SuppressLint("ShowToast")
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0) // 返回的是照相
		{
			// A cancelled or failed capture is only logged, and nothing is sent.
			if (resultCode != Activity.RESULT_OK)
			{
				LogUtil.LogException("takephoto result code fail", null);
				return;
			}
			
			try
			{
				PhotoData photoData = null;
				
				///1. 可能存在路径
				File file = new File(mPhotoPath);
				// The file written to mPhotoPath comes first; only when it is missing does the
				// code fall back to the Uri in the returned intent.
				if (file.exists())
				{
					byte[] arrData = getBytesFromFile(mPhotoPath);
					int degree = readPictureDegree(mPhotoPath);
					photoData = new PhotoData(arrData, degree);
				}
				else
				{
					if (data==null)
					{
						return;
					}
					Uri uri = data.getData();
					if (uri != null)
					{
						//2. 从Gallery中选择
						photoData = getPhotoData(uri);
					}
				}
				
				if (photoData!=null)
				{		  
					Assistant ass = Assistant.getActiveAssistant();
					// Passing this activity as the handler is what routes upload progress to
					// onUploadPhotoProgress.
					ass.sendTakePhotoMsg(photoData.Angle, photoData.PictureData, this);
				}
			}
			catch(Exception eX)
			{
				LogUtil.LogException("takephoto", eX);
			}
		}
	}

	/**
	 * 读取照片属性的旋转方向
	 * @param path 照片路径
	 * @return 角度
	 */
	public static int readPictureDegree(String path)
	{
		// Stays 0 for a normal orientation, for flipped or transposed values and when the EXIF
		// read fails. Example: ORIENTATION_ROTATE_270 gives 270.
		int degree  = 0;
		try
		{
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		}
		catch(Exception eX)
		{
			LogUtil.LogException("readPictureDegree", eX);
		}
		return degree;
	}
	
	public static byte[] getBytesFromFile(String fileName) throws Exception
	{
		 FileInputStream stream = new FileInputStream(fileName);
		 // The array is sized by available(), which is the count of bytes readable without
		 // blocking, and then filled by one read.
		 int length = stream.available();
		 byte[] arrData = new byte[length];
		 stream.read(arrData);
		 stream.close();
		 return arrData;
	}

	@SuppressLint("ShowToast")
	private PhotoData getPhotoData(Uri uri) throws Exception
	{
		PhotoData data = null;
		  ContentResolver cr = this.getContentResolver();  
		  // A null cursor makes the method return null, and the caller then sends nothing.
		  Cursor cursor = cr.query(uri, null, null, null, null);//根据URI从数据库中查找到所希望的文件的信息，返回的cursor也是被定位在－1上，即未定位上  
		  if (cursor != null)
		  {
			  String filePath, orientation;
			  try
			  {
				  // Only the first row is read; the Uri points at a single image.
				  cursor.moveToFirst();//保证定位在第一条记录上  
	  
				  filePath = cursor.getString(cursor.getColumnIndex(Media.DATA));//获取文件的存储地址uri。即uri=filePath,只是一种描述方式，还可以是文件的stream等  
				  orientation= cursor.getString(cursor.getColumnIndex(Media.ORIENTATION));//获取文件的方向  
			  }
			  finally
			  {
				  // The cursor is closed before the file is opened; the path and orientation have
				  // already been copied out as strings.
				  cursor.close();//打开文件后释放cursor  
			  }
	
			  File f = new File(filePath);
			  FileInputStream fs = new FileInputStream(f);
			  byte[] arrPictureData = new byte[fs.available()];
			  fs.read(arrPictureData);
			  fs.close();
			  
			  // The ORIENTATION column holds degrees as text; a null value means no rotation.
			  int angle = orientation == null ? 0 : Integer.parseInt(orientation);
	
			  data = new PhotoData(arrPictureData,angle);
		  }
		  return data;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only passes the change to the base class; nothing on this screen is resized or rebuilt
		// here.
		super.onConfigurationChanged(newConfig);
	}
	
	
	
	/**
	 * Opens a new connection and turns its result into activity events: success starts the receive
	 * thread, and both kinds of failure go to onConnectionStop.
	 */
	public class ReconnectCls implements IAssistantConnectEventNotify
	{
		public void Reconnect()
		{
			Assistant ass = new Assistant();
			StorageHelper helper = new StorageHelper(RemoteAssistantActivity.this);
			// The password is looked up from storage by host IP.
			String password = helper.getPassword(mCurIp);
			// The saved password for this host is used; a successful connection starts the receive
			// thread, and a failure is shown as a lost connection, which closes the screen.
			ass.BeginConnect(mCurIp, AppConfig.ControlPort, password, "", this);
		}
		
		@Override
		public void onConnectSuccess(String ip, String password, String hostname)
		{
			// Uses the active assistant rather than the local one from Reconnect; the thread
			// reports to the activity, not to this helper.
			Assistant.getActiveAssistant().startTCPRecvThread(
					RemoteAssistantActivity.this);
		}
		@Override
		public void onConnectPasswordError(String ip, String hostname)
		{
			// There is no exception for a wrong password, so null is passed and the user sees the
			// same lost-connection dialog.
			onConnectionStop(null);
		}

		@Override
		public void onConnectError(final Exception eX)
		{
			onConnectionStop(eX);

		}
	}
}
