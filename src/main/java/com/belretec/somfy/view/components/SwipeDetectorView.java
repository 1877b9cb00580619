/*
 * Reports horizontal swipes to a SwipeListener. It records the x position on ACTION_DOWN and
 * compares it on ACTION_UP. There is no distance threshold, so any horizontal difference at all
 * counts as a swipe.
 */
package com.belretec.somfy.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.belretec.somfy.view.SomfyLog;

public class SwipeDetectorView extends FrameLayout {
    private SwipeListener swipeListener;
    private float downX;
    private float upX;
    public interface SwipeListener{
    	public void onLeftToRightSwipe();
    	public void onRightToLeftSwipe();
    }
	public SwipeDetectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SwipeDetectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SwipeDetectorView(Context context) {
		super(context);
	}
		
	
	public void setSwipeListener(SwipeListener listener){
		this.swipeListener = listener;
		SomfyLog.d("Sempercon", "swipe Listener"+swipeListener+"|"+listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener the down event is not consumed, so the view receives no further
		// events for that gesture.
		if(swipeListener == null){
			return false;
		}
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_DOWN: 
		{
			downX = event.getX();
			// Consuming the down event is what lets ACTION_UP arrive here later.
			return true;
		}
		case MotionEvent.ACTION_UP:
		{
			upX = event.getX();
	        // For example, down at x=200 and up at x=50 gives 150, which is positive, so
	        // onRightToLeftSwipe fires. Equal positions give 0, no callback and a false return.
	        float deltaX = downX - upX;
	        if (deltaX < 0) { 
			swipeListener.onLeftToRightSwipe();
			return true; } 
	        if (deltaX > 0) {
		    swipeListener.onRightToLeftSwipe(); 
			return true; 
		}
	    }
		}
		return false;
	}

	
}
