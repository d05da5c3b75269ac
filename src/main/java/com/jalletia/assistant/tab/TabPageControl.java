/*
 * Links tab buttons to the pages of a ViewPager and slides an underline image between tab
 * positions. add inflates and collects the pages, and gives each button a click listener that
 * switches the pager to its page; run then hands the collected views to a ViewPagerAdapter.
 * addBottomBar scales the underline to one tab's width. The page listener animates the underline
 * from the previous tab to the newly selected one, and mLastIndex holds the current tab between
 * calls.
 */
package com.jalletia.assistant.tab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class TabPageControl {
	private Activity mActivity;
	private List<View> mViewList;
	private ViewPager mViewPager;
	private ImageView mImageViewBottomBar;
	/**
	 * Index of the last selected page; within this class only onPageSelected assigns it, and
	 * getCurShowIndex returns it.
	 */
	private int mLastIndex = 0;

	public TabPageControl(Activity activity, ViewPager vp) {
		mActivity = activity;
		mViewPager = vp;
		mViewList = new ArrayList<View>();
	}

	public View add(View tabBtn, int contentLayoutID, ViewGroup parent) {
		LayoutInflater lf = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = lf.inflate(contentLayoutID, parent);
		mViewList.add(view);
		tabBtn.setTag(view);
		// The listener keeps the index the page has in mViewList at the moment it is added.
		tabBtn.setOnClickListener(new MyOnClickListener(mViewList.size() - 1));
		return view;
	}

	/**
	 * Removes the page that add stored with the tab button.
	 */
	public void remove(View tabBtn, int contentLayoutID, ViewGroup parent) {
		View view = (View) tabBtn.getTag();
		mViewList.remove(view);
		mViewPager.removeView(view);
	}

	/**
	 * Call after all add calls; with no pages, nothing is set on the pager.
	 */
	public void run() {
		if (mViewList.size() > 0) {
			mViewPager.setAdapter(new ViewPagerAdapter(mViewList));
			mViewPager.setCurrentItem(0);
			mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		}
	}

	private int getScreenWidth() {
		// 获取屏幕分辨率宽度
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public void addBottomBar(ImageView imageViewBottomBar,int imageWidth) {
		mImageViewBottomBar = imageViewBottomBar;

		// 1.计算屏幕分辨率和每个tab的长度
		int nTab = mViewList.size();
		int screenWidth = getScreenWidth();
		// Integer division happens before widening: 1080 pixels over 3 tabs gives 360, and with an
		// imageWidth of 120 the scale is 3. With no pages added, this line throws
		// ArithmeticException.
		float oneTabWidth = screenWidth / nTab;

		// 2.设置图片显示的宽度
		Matrix matrix = new Matrix();
		matrix.postTranslate(0, 0);
		matrix.setScale(oneTabWidth / imageWidth, 1);
		mImageViewBottomBar.setImageMatrix(matrix);
		mImageViewBottomBar.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
	}

	public int getCurShowIndex() {
		return mLastIndex;
	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			if (mLastIndex == -1) {
				mLastIndex = index;
			} else {
				// 1.得到屏幕分辨率宽度
				int nTab = mViewList.size();
				int screenWidth = getScreenWidth();
				// Example: 1080 pixels and 3 tabs give 360, so moving from tab 0 to tab 2 slides
				// the bar from x 0 to x 720 over 300 ms.
				int oneViewWidth = screenWidth / nTab;

				// 2.创建位移动画
				Animation animation = new TranslateAnimation(oneViewWidth
						* mLastIndex, oneViewWidth * index, 0, 0);
				// Updated only after the animation's start offset has been taken from the old
				// index.
				mLastIndex = index;
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300);
				mImageViewBottomBar.startAnimation(animation);
			}
		}

	}

	/**
	 * 头标点击监听
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem(index);
		}
	}

}
