/*
 * Shows a list of remote services that merges cached rows with services found by ServiceFinder,
 * and connects to one when it is tapped or typed in by hand. Each row is a HashMap keyed by the
 * adapter's Item* names, and every change to mListItem is written back to the SharedPreUtil cache
 * and pushed to the adapter. A refresh shows a loading dialog, restarts discovery and sends a
 * heartbeat to each listed IP; heartbeat results are posted through handler to update row status
 * and close the dialog. A connect first tries the stored password and falls back to a prompt, and
 * success saves the password and opens RemoteAssistantActivity.
 */
package com.jalletia.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jalletia.assistant.util.AppConfig;
import com.jalletia.assistant.util.DialogFactory;
import com.jalletia.assistant.util.LogUtil;
import com.jalletia.assistant.util.SharedPreUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ServiceListActivity extends Activity implements IAssistantConnectEventNotify,ServiceFinderEventNotify {
	private ListView mListView = null;
	private SimpleAdapter mListAdapter = null;
	/**
	 * Backing list read directly by mListAdapter; the code changes it only on the UI thread,
	 * through runOnUiThread or handler, and then calls notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> mListItem = null;
    /**
     * Message codes for handler, sent by HeartBeatOperator from heartbeat callbacks.
     */
    static final int HeartBeat_SUC = 0;
    static final int HeartBeat_FAIL = 1;

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and row
     * updates are made off the heartbeat callback thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HeartBeat_SUC:
                    handleHeartBeatSucMsg(msg);
                    break;
                case HeartBeat_FAIL:
                    handleHeartBeatFailMsg(msg);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Single loading dialog; showLoadDialog dismisses any open one first, so at most one shows.
     */
    private Dialog mDialog=null;
	/**
	 * True while connecting with the stored password; onConnectPasswordError uses it to pick the
	 * prompt title, and the prompt's OK button clears it.
	 */
	private boolean mIsAutoPasswordConnect=true;
	private ServiceFinder mFinder = null;
    private HeartBeatOperator mHeartBeatOpr=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			// Registered so that ExitApplication.exit, called on Back, can close it.
			ExitApplication.addActivity(this);
			// 隐藏标题栏
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			// requestWindowFeature has to come before setContentView, or Android throws.
			setContentView(R.layout.activity_service_list);
            initListView();
            bindRefreshServiceButton();
            bindManuallyAddServiceButton();
            // Runs after initListView because the heartbeats iterate mListItem, which initListView
            // loads from the cache.
            refreshServiceList();
		}catch (Exception eX){
			Toast.makeText(getApplicationContext(), "启动过程发生错误，请重新启动。",
					Toast.LENGTH_SHORT).show();
			LogUtil.LogException("ServiceList.onCreate", eX);
		}
	}

    /**
     * Marks the row reachable and closes the loading dialog; with several IPs the first reply to
     * arrive closes it.
     */
    private void handleHeartBeatSucMsg(Message msg){
        String ip = msg.getData().getString("ip");
        String hostName = msg.getData().getString("hostName");
        openServiceState(ip, hostName);
        closeLoadDialog();
    }

    /**
     * Marks the row unreachable; a failed heartbeat also closes the loading dialog.
     */
    private void handleHeartBeatFailMsg(Message msg){
        String ip = msg.getData().getString("ip");
        closeServiceState(ip);
        closeLoadDialog();
    }

    public void showLoadDialog(String msg){
    	if(mDialog!=null){
    		mDialog.dismiss();
    		mDialog=null;
    	}
        mDialog=DialogFactory.createLoadDialog(this, msg); 
        mDialog.show();
	}
    public void closeLoadDialog(){
    	if(mDialog!=null){
    		mDialog.dismiss();
    		mDialog=null;
    	}
    }
    
	@Override
    protected void onRestart() {

        try {
			// Restarts discovery on return, since onStop stopped the finder.
			refreshServiceList();
			super.onRestart();
		} catch (Exception eX) {
			LogUtil.LogException("ServiceList.onRestart", eX);
		}
             
    }
	
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean hasUp = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            ExitApplication.exit();
        	hasUp = true;
        	break;
        }
        return hasUp;
    }
    private void bindManuallyAddServiceButton(){
    	ImageButton btn=(ImageButton)findViewById(R.id.btn_add_service);
        UIWidget.setImageButtonAction(btn,R.drawable.active_bg);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Prefills the saved recent IP, or the first row's IP in getRecentIp's fallback.
				final String initIp=getRecentIp();
				final EditText inputService = new EditText(ServiceListActivity.this);
				inputService.setText(initIp);
				inputService.setInputType(InputType.TYPE_CLASS_PHONE);// 数字键盘（带小数点）
				inputService.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(
							CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Strips characters other than digits and dots. The static filteredIp keeps the
						// filtered value so that the setText below, which fires this watcher
						// again, returns at once instead of looping.
						String str = s.toString();
						if (str.length() == 0
								|| str.equals(ServiceListActivity.filteredIp)) {
							return;
						} else {
							ServiceListActivity.filteredIp = checkIp(str);
							inputService.setText(ServiceListActivity.filteredIp);
							inputService
									.setSelection(ServiceListActivity.filteredIp
											.length());
						}
					}
				});
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ServiceListActivity.this);
					builder.setTitle("手工添加服务器IP")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(inputService)
							.setNegativeButton("取消", null)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Saved as the recent IP before connecting, whatever
											// the connect result; the hostname passed is empty.
											String ip = inputService.getText()
													.toString();
											try {
												SharedPreUtil.saveRecentIp(
														ServiceListActivity.this,
														"RecentIp", ip);
											} catch (IOException e) {
												e.printStackTrace();
											}
											ConnectAssistantWithDefaultPassword(
													ip, "");
										}
									});
					builder.show();
			}
		});
    }
    /**
     * Static, so it outlives each dialog and holds the last filtered text the watcher produced.
     */
    private static String filteredIp = "";
	/**
	 * Keeps only dots and decimal digits, in order; for example "a1.2 b3" gives "1.23".
	 */
	private static String checkIp(String ip) {
		String validStr = ".0123456789";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ip.length(); i++) {
			if (validStr.indexOf(ip.charAt(i)) >= 0) {
				sb.append(ip.charAt(i));
			}
		}
		return sb.toString();
	}

    private void initListView() {
        mListView = ((ListView) findViewById(R.id.listview_service));
        // Starts from the cached rows, so services seen before are listed before any discovery
        // reply arrives.
        mListItem = SharedPreUtil.getServiceListFromCache(this, "ServiceList");
        mListAdapter = new SimpleAdapter(this, mListItem, R.layout.service_listview,
                new String[]{"ItemScreenImage", "ItemHostShow", "ItemIPShow","ItemIP","ItemHostName","ItemStatusImage","ItemStatus" },
                new int[]{R.id.ItemScreenImage, R.id.ItemHostShow, R.id.ItemIPShow,R.id.ItemIP,R.id.ItemHostName,R.id.ItemStatusImage,R.id.ItemStatus});
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mListItem directly, because the adapter shows the list in its
                // order.
                HashMap<String, Object> map = mListItem.get(position);

                String ip = (String) map.get("ItemIP");
                String hostname = (String) map.get("ItemHostName");
                ConnectAssistantWithDefaultPassword(ip, hostname);
            }
        });

    }
    
    /**
     * getPassword returns an empty string when nothing is stored for ip, so the first attempt then
     * sends an empty password.
     */
    private void ConnectAssistantWithDefaultPassword(final String ip,final String hostname) {
    	mIsAutoPasswordConnect=true;
    	StorageHelper h = new StorageHelper(this);
        String password = h.getPassword(ip);
        ConnectAssistant(ip,password,hostname);
    }

	private void ConnectAssistant(final String ip,final String password,final String hostname) {
		// A new Assistant for each attempt; its outcome arrives through the
		// IAssistantConnectEventNotify methods below, each of which moves to the UI thread with
		// runOnUiThread.
		Assistant ass = new Assistant();
		ass.BeginConnect(ip, AppConfig.ControlPort, password, hostname, this);
	}
	@Override
    public void onConnectSuccess(final  String ip,final String password,final String hostname) {
        runOnUiThread(new Runnable() {
            public void run() {
		try{
	        // isFirst=true moves an existing row for this IP to the top.
	        saveServiceList(ip, hostname, true);
		}catch (Exception eX) {
			LogUtil.LogException("onConnectSuccess", eX);
		}
                // The password is stored only after a successful connect, so a typed password that
                // fails is never saved.
                StorageHelper h = new StorageHelper(ServiceListActivity.this);
                h.setPassword(ip, password);
                showDetailActivity(ip, hostname);
            }


        });
    }

    private void showDetailActivity(String ip, String hostname){
    	Intent intent = new Intent(this, RemoteAssistantActivity.class);

        Bundle bundle = new Bundle();

        bundle.putString("ip", ip);
        bundle.putString("hostname", hostname);

        intent.putExtras(bundle);
        startActivity(intent);
    }
    @Override
    public void onConnectPasswordError(final String ip,final String hostname) {
        runOnUiThread(new Runnable() {

            public void run() {
            final EditText inputPassword = new EditText(
                    ServiceListActivity.this);
            inputPassword.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    ServiceListActivity.this);
            String title="连接密码不对，请输入连接密码";	
            // The first failure, with the stored password, asks plainly; failures after a typed
            // password say the password was wrong.
            if(mIsAutoPasswordConnect){
            	title="请输入连接密码";
            }
			builder.setTitle(title)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(inputPassword)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                	// Cleared so a further failure shows the wrong-password title.
                                	mIsAutoPasswordConnect=false;
                                    String password = inputPassword
                                            .getText().toString();
                                    ConnectAssistant(
                                    		ip, password,hostname);
                                }
                            });
            builder.show();
            }
        });
    }
    @Override
    public void onConnectError(final Exception eX) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    LogUtil.LogException("ServiceList.onConnectError", eX);
                    new AlertDialog.Builder(ServiceListActivity.this)
                            .setTitle("连接失败")
                            .setMessage(
                                    "连接失败，可能原因：1、服务未启动；2、360等防火墙拦截，请关闭360等防火墙，重启服务，再重新连接。")
                            .setPositiveButton("确定", null).create().show();
                } catch (Exception ignored) {

                }
            }
        });
    }
    
	/**
	 * Stops any running finder first so only one receive socket binds the port; the new finder's
	 * constructor starts its receive thread, and beginFind waits for it to bind.
	 */
	private void startFindService() {
    	if (mFinder!=null){
    		mFinder.stop();
    		mFinder=null;
    	}
		if (mFinder==null){
			mFinder = new ServiceFinder(this,this);
		}
		mFinder.beginFind(this);
	}

	@Override
	protected void onStop() {
		// Closing the finder's socket ends its receive thread while the activity is hidden.
		if(mFinder!=null){
			mFinder.stop();
		}
		mFinder=null;
		super.onStop();
	}

	@Override
	public void onFindService(final String ip, final String hostname) {
		 runOnUiThread(new Runnable() {
	            public void run() {
	            	try{
	            		saveServiceList(ip,hostname,false);
	            	}catch (Exception eX) {
						LogUtil.LogException("onFindService", eX);
					}
	            }
        });
	}
    private void bindRefreshServiceButton(){
    	ImageButton btn=(ImageButton)findViewById(R.id.btn_refresh);
        UIWidget.setImageButtonAction(btn,R.drawable.active_bg);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshServiceList();
			}
		});
    }

    /**
     * The loading dialog is closed by the first heartbeat result, or at once when the list is
     * empty; discovery replies never close it.
     */
    private void refreshServiceList(){
    	showLoadDialog("正在获取服务...");
    	startFindService();
        if(mHeartBeatOpr==null) mHeartBeatOpr=new HeartBeatOperator();
        mHeartBeatOpr.heartBeatServiceState();
  }

	/**
	 * Returns the index of the first row whose ItemIP equals ip, or -1.
	 */
	private int isExistIp(String ip) {
	    int result=-1;
		for (HashMap<String, Object> item : mListItem) {
			String itemIP = (String) item.get("ItemIP");
			if (itemIP.equals(ip)) {
				result=mListItem.indexOf(item);
				break;
			}
		}
		return result;
	}
	
	/**
	 * Removes only the first row with this IP; the break also ends the for-each right after the
	 * removal, which would otherwise throw ConcurrentModificationException on the next step.
	 */
	private void removeByIp(String ip) {
		for (HashMap<String, Object> item : mListItem) {
			String itemIP = (String) item.get("ItemIP");
			if (itemIP.equals(ip)) {
				mListItem.remove(item);
				break;
			}
		}
	}

    /**
     * Builds a fresh row and then either replaces the existing row for ip in place, moves it to
     * index 0 when isFirst, or appends it when ip is new. Example: with rows [A, B, C], saving B
     * with isFirst=false reinserts it at 1, and with isFirst=true gives [B, A, C].
     */
    private void saveServiceList(String ip, String hostname,boolean isFirst) {
    	boolean isCurConnect=false;
    	// The status reads connected only when ip matches the active Assistant's IP.
    	Assistant ass=Assistant.getActiveAssistant();
    	if (ass !=null){
    		String assIp=ass.IP();
    		if(ip.matches(assIp)) isCurConnect=true;
    	}

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ItemHostShow", "" + hostname);
        map.put("ItemIPShow", "(" + ip + ")");
        map.put("ItemIP", ip);
        map.put("ItemHostName", hostname);
        // New rows start with the current-link icons; closeServiceState swaps in the plain link
        // icons.
        map.put("ItemScreenImage", R.drawable.ico_host_link_current);
        map.put("ItemStatusImage", R.drawable.ico_small_right);
        if(isCurConnect){
        	map.put("ItemStatus", "已连接");
        }else{
        	map.put("ItemStatus", "未连接");
        }
        // The index is taken before removal, so inserting at it after removeByIp puts the row back
        // in its old place.
        int index = isExistIp(ip);   
        if (index!=-1) {
        	removeByIp(ip);
        	if(isFirst)index=0;
        	mListItem.add(index, map);
        }
        else {
        mListItem.add(map);
        }

        // The whole list is rewritten to the cache on each change.
        SharedPreUtil.saveServiceListToCache(this, "ServiceList", mListItem);

        mListView.invalidate();
        mListAdapter.notifyDataSetChanged();
        // Setting the adapter again after notifyDataSetChanged makes the ListView rebuild every
        // row.
        mListView.setAdapter(mListAdapter);
    }
    /**
     * Updates an existing row after a successful heartbeat, refreshing hostname, icons and
     * connected status; an IP not in the list is ignored. ItemHostShow is left as it was, so the
     * displayed name does not change.
     */
    private void openServiceState(String ip,String hostname){
    	boolean isCurConnect=false;
    	Assistant ass=Assistant.getActiveAssistant();
    	if (ass !=null){
    		String assIp=ass.IP();
    		if(ip.matches(assIp)) isCurConnect=true;
    	}
    	int index = isExistIp(ip);   

         if (index!=-1) {

        	 mListItem.get(index).remove("ItemStatus");
        	 mListItem.get(index).remove("ItemHostName");
             mListItem.get(index).remove("ItemScreenImage");
             mListItem.get(index).remove("ItemStatusImage");

             mListItem.get(index).put("ItemScreenImage",R.drawable.ico_host_link_current);
             mListItem.get(index).put("ItemStatusImage", R.drawable.ico_small_right);
             mListItem.get(index).put("ItemHostName", hostname);
             if(isCurConnect){
             	mListItem.get(index).put("ItemStatus", "已连接");
             }else{
             	mListItem.get(index).put("ItemStatus", "未连接");
             }
             SharedPreUtil.saveServiceListToCache(this, "ServiceList", mListItem);
             
             mListView.invalidate();
             mListAdapter.notifyDataSetChanged();
             mListView.setAdapter(mListAdapter);
         }
    }
    /**
     * Marks an existing row unreachable with the plain link icons and not-connected status,
     * keeping its hostname; an IP not in the list is ignored.
     */
    private void closeServiceState(String ip){

    	int index = isExistIp(ip);   

         if (index!=-1) {
        	 mListItem.get(index).remove("ItemStatus");
             mListItem.get(index).remove("ItemScreenImage");
             mListItem.get(index).remove("ItemStatusImage");
             
             mListItem.get(index).put("ItemScreenImage",R.drawable.ico_host_link);
             mListItem.get(index).put("ItemStatusImage", R.drawable.ico_small_link);
             mListItem.get(index).put("ItemStatus", "未连接");
             SharedPreUtil.saveServiceListToCache(this, "ServiceList", mListItem);

             mListView.invalidate();
             mListAdapter.notifyDataSetChanged();
             mListView.setAdapter(mListAdapter);
    	 }
    }
    /**
     * Returns the saved recent IP, falling back to the first row's ItemIP in the branch below; a
     * failure reading that row is logged and the saved value is kept.
     */
    private String getRecentIp(){
		String ip=SharedPreUtil.getRecentIp(this, "RecentIp");
		if(ip=="") {
			try{
				if(mListItem!=null && mListItem.size()>0){
					ip=mListItem.get(0).get("ItemIP").toString();
				}
			}catch(Exception eX){
				LogUtil.LogException("getRecentIp", eX);
			}
		}
		
		return ip;
	}
    /**
     * Forwards heartbeat results as Messages to handler, because the row updates they cause touch
     * views and must run on the UI thread.
     */
    class HeartBeatOperator implements  IHeartBeatEventNotify{
        @Override
        public void onHeartBeatSuccess(String ip, String hostName) {
            Message msg = handler.obtainMessage();
            msg.what = HeartBeat_SUC;
            Bundle bundle = new Bundle();
            bundle.putString("ip", ip);
            bundle.putString("hostName", hostName);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public void onHeartBeatError(String ip,Exception ex) {
            Message msg = handler.obtainMessage();
            msg.what = HeartBeat_FAIL;
            Bundle bundle = new Bundle();
            bundle.putString("ip", ip);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
        /**
         * Starts one heartbeat per listed IP on the shared HeartBeat, aimed at FindServicePort; an
         * empty list gets no replies, so the loading dialog is closed here instead.
         */
        public void heartBeatServiceState() {
            if(mListItem.size()==0){
                closeLoadDialog();
            }
            else{
                for (HashMap<String, Object> item : mListItem) {
                    String itemIP = (String) item.get("ItemIP");
                    HeartBeat.getActiveHeartBeat().BeginHeartBeat(itemIP, AppConfig.FindServicePort, this);
                }
            }
        }

    }
}
