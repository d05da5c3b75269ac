/*
 * Slides a content region sideways to reveal or hide a menu placed to its left. The constructor
 * hides the menu by shifting the region left by the menu's width. Each click on the slide button
 * plays a 300 ms translation and then commits the new left margin, so the margin alone records
 * whether the menu is open.
 */
package com.jalletia.assistant;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MenuSlideSimulator {
	// 内容区LinearLayout.LayoutParams
	private LinearLayout.LayoutParams mContentParams;
	// 菜单对象
	private LinearLayout mMenuView;
	// 内容区对象
	private RelativeLayout mRegionView;

	public MenuSlideSimulator(LinearLayout menuView,
			RelativeLayout regionView, View slideButton, int width) {
		this.mMenuView = menuView;
		this.mRegionView = regionView;
		mContentParams = (LinearLayout.LayoutParams) this.mRegionView
				.getLayoutParams();
		// The region is given the passed width so it keeps that width while part of it is pushed
		// off screen by the negative margin.
		mContentParams.width = width;
		// 左外边距-=菜单宽度,从而隐藏菜单
		mContentParams.leftMargin = -this.mMenuView.getLayoutParams().width;
		this.mRegionView.setLayoutParams(mContentParams);

		slideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int animateFromX = 0;
				int animateToX = 0;
				final int marginX;
				if (mContentParams.leftMargin == -mMenuView
						.getLayoutParams().width)// 判断菜单界面是否弹出。此变量存储必须写在onClick中，随时获取最新值
				{
					// Example with a menu 200 wide: a margin of -200 means the menu is hidden, so
					// the region animates from 0 to 200 and ends with margin 0; otherwise it
					// animates from 0 to -200 and ends with margin -200.
					animateFromX = 0;
					animateToX = mMenuView.getLayoutParams().width;
					marginX = 0;
				} else {
					animateFromX = 0;
					animateToX = -mMenuView.getLayoutParams().width;
					marginX = -mMenuView.getLayoutParams().width;
				}
				slideMenuIn(animateFromX, animateToX, marginX);
			}
		});

	}

	/**
	 * Used for both opening and closing: the translation only moves the drawn image, so the
	 * region's real position changes only when onAnimationEnd writes marginX into the layout
	 * params.
	 */
	private void slideMenuIn(int animateFromX, int animateToX, final int marginX) {
		TranslateAnimation animation = new TranslateAnimation(animateFromX,
				animateToX, 0.0F, 0.0F);
		animation.setDuration(300);
		animation.setFillEnabled(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			// 动画结束時設置顯示的位置
			@Override
			public void onAnimationEnd(Animation animation) {
				mContentParams.setMargins(marginX, 0, 0, 0);// 通过设置左外边距来实现
				mRegionView.setLayoutParams(mContentParams);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		mRegionView.startAnimation(animation);

	}
}
