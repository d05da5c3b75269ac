/*
 * Shows a full-screen welcome layout, then opens the service list one second later through a
 * delayed Handler post.
 */
package com.jalletia.assistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

// 全屏显示的欢迎界面
public class WelcomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.addActivity(this);
		// 去掉标题栏，放在setContentView之前
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏设置
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_welcome);
		// 设置欢迎界面显示一秒
		setDelayShowServiceList();
	}
	private void setDelayShowServiceList(){
		Handler handler = new Handler();
		// The Handler is made on the main thread, so run starts the service list there after 1000
		// ms; this activity is not finished.
		handler.postDelayed(new Runnable() {
				
			@Override
			public void run() {
				Intent intent = new Intent(WelcomeActivity.this,
						ServiceListActivity.class);
				startActivity(intent);
			}
		}, 1000);// 1秒后执行Runnable中的run方法
	}
}
