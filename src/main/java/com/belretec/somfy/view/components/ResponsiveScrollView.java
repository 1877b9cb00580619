package com.belretec.somfy.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener when the user scrolls away from the end of the content
 * (onStartScroll) and when the end is reached (onEndScroll).
 */
public class ResponsiveScrollView extends ScrollView {

	public interface OnEndScrollListener {
		public void onStartScroll();

		public void onEndScroll();
	}

	private OnEndScrollListener onEndScrollListener;
	private boolean atEnd;
	private boolean scrolled;

	public ResponsiveScrollView(Context context) {
		super(context);
	}

	public ResponsiveScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResponsiveScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnEndScrollListener(OnEndScrollListener listener) {
		onEndScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onEndScrollListener == null || getChildCount() == 0) {
			return;
		}
		View content = getChildAt(getChildCount() - 1);
		boolean end = t + getHeight() - getPaddingBottom() >= content.getBottom();
		// Each listener call marks a change: leaving the end (or the first scroll) and reaching it.
		if (end && !atEnd) {
			onEndScrollListener.onEndScroll();
		} else if (!end && (atEnd || !scrolled)) {
			onEndScrollListener.onStartScroll();
		}
		atEnd = end;
		scrolled = true;
	}
}
