/*
 * Lets the flow leave touch events to a zoomed ZoomImageView so dragging pans the image instead of
 * switching views; unzoomed views keep the normal ViewFlow interception.
 */
package com.taltador.android.qis.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ZoomImageViewFlow extends ViewFlow {
	
	public ZoomImageViewFlow(Context context) {
		super(context);
	}

	public ZoomImageViewFlow(Context context, int sideBuffer) {
		super(context, sideBuffer);
	}

	public ZoomImageViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		
		// With no children nothing is intercepted.
		if (getChildCount() != 0) {
			if (currentView != null) {
		    	// currentView is cast to ZoomImageView; returning false from this method leaves
		    	// the gesture with the child.
		    	ZoomImageView ziv = (ZoomImageView) currentView;
		    
		    	if (ziv.isScale()) {
					// A zoomed image keeps the touch events for panning.
					snapToDestination();
					result = false;
		    	} else {
		    		result = super.onInterceptTouchEvent(ev);
		    	}
		    } else {
		    	if (twoPoints) {
		    		snapToDestination();
		    		result = false;
		    	} else {
		    		result = super.onInterceptTouchEvent(ev);
		    	}
		    }
		}
		
		return result;
	}
}
