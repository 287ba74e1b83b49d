/*
 * Contract for a touch detector that forwards gestures to the OnGestureListener it is given and
 * reports whether a scale is in progress.
 */
package com.evnerex.huichan.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

	boolean onTouchEvent(MotionEvent ev);

	boolean isScaling();

	void setOnGestureListener(OnGestureListener listener);

}
