package com.torrenix.wordsearchlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 限制最大高度的ScrollView
 */
public class MaxHeightScrollView extends ScrollView {

	private int mMaxHeight; //最大高度(px)，0表示不限制

	public MaxHeightScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxHeight(int maxHeight) {
		mMaxHeight = maxHeight;
		requestLayout();
	}

	public void setMaxHeightDensity(int dp) {
		setMaxHeight((int) (dp * getResources().getDisplayMetrics().density + 0.5f));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMaxHeight > 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
