/*
 * Moves and resizes a view positioned by RelativeLayout margins inside a container, in response to
 * touch. onTouch picks a mode from each action: one finger drags the view, kept inside the
 * container's bounds, and a second finger stops dragging until the next gesture. Every event is
 * then handed to a pinch detector and a double-tap detector. Both resize through setNewSize, which
 * grows the view toward the right and bottom from its current margins. The first touch records the
 * starting size so that double-tap zooming can restore it.
 */
package com.hp.myroom.util;

import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class ZoomAndDragListener implements View.OnTouchListener {
	/**
	 * Gap between the raw touch point and the view's margins at ACTION_DOWN; subtracting it on
	 * each move keeps the grabbed point under the finger.
	 */
	private int _xDelta;
	private int _yDelta;
	
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
	/**
	 * ACTION_POINTER_UP does not change the mode, so after a pinch it stays ZOOM until the last
	 * finger lifts.
	 */
	private int mode = NONE;
	private ScaleGestureDetector _scaleDetector = null;
	private GestureDetectorCompat _tapDetector = null;
	private View _containerView = null;
	private View _currentView = null;
	/**
	 * The size is captured on the first touch rather than in the constructor, because a view that
	 * has not been laid out yet reports zero width and height.
	 */
	private boolean _isFirstTouch = true;
	private int oriWidth;
	private int oriHeight;
	
	public ZoomAndDragListener(View containerView, View v){
		_containerView = containerView;
		_currentView = v;
		_scaleDetector = new ScaleGestureDetector(v.getContext(), new ScaleListener());
		_tapDetector = new GestureDetectorCompat(v.getContext(), new TapListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(_isFirstTouch){
			oriWidth = _currentView.getWidth();
			oriHeight = _currentView.getHeight();
			_isFirstTouch = false;
		}
		
		// Raw screen coordinates are used because view-relative ones would shift as the view moves
		// under the finger.
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN:
		{
			ViewParent vp = v.getParent();
			if (null != vp) {
				// Stops a scrolling parent from intercepting the rest of this gesture.
				vp.requestDisallowInterceptTouchEvent(true);
			}
			mode = DRAG;
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
			// For example, a touch at raw X=300 with leftMargin 100 gives _xDelta 200, so a later
			// move to X=350 sets the margin to 150.
			_xDelta = X - lParams.leftMargin;
			_yDelta = Y - lParams.topMargin;
			v.bringToFront();
		}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mode = ZOOM;
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if(mode == DRAG) {
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
				
				// the container view size
				final int containerWidth = _containerView.getWidth();
				final int containerHt = _containerView.getHeight();

				// the view size
				final int viewWidth = v.getWidth();
				final int viewHt = v.getHeight();

				int newX = X - _xDelta;
				int newY = Y - _yDelta;
				
				// The left and top clamps run before the right and bottom ones. For example, with
				// container width 1000, view width 300 and newX 800, newX becomes 700.
				if(newX < 0){
					newX = 0;
				}
				
				if(newY < 0){
					newY = 0;
				}
				
				if(newX + viewWidth > containerWidth){
					newX = containerWidth - viewWidth;
				}
				
				if(newY + viewHt > containerHt){
					newY = containerHt - viewHt;
				}
				
				lParams.leftMargin = newX;
				lParams.topMargin = newY;
				
				 v.setLayoutParams(lParams);
				 v.invalidate();
			}
			break;

		}

		// Both detectors see every event, including those handled above; returning true keeps this
		// view receiving the rest of the gesture.
		_scaleDetector.onTouchEvent(event);
		_tapDetector.onTouchEvent(event);

		return true;
	}
	
	private void resetSize(){
		setNewSize(oriWidth, oriHeight);
	}
	
	/**
	 * Returns false and leaves the view unchanged if either side is under 50 or the view would
	 * pass the container's right or bottom edge. For example, leftMargin 600 with newWidth 450 in
	 * a 1000-wide container gives 1050, so the resize is rejected.
	 */
	private boolean setNewSize(int newWidth, int newHt){
		boolean didIt = false;
		if((newWidth < 50) || (newHt < 50)){
			didIt =  false;
		}
		else {
			final int containerWidth = _containerView.getWidth();
			final int containerHt = _containerView.getHeight();

			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) _currentView.getLayoutParams();
			
			final int curX = lParams.leftMargin;
			final int curY = lParams.topMargin;

			if ((curX + newWidth <= containerWidth)
					&& (curY + newHt <= containerHt)) {
				lParams.width = newWidth;
				lParams.height = newHt;
				_currentView.setLayoutParams(lParams);
				didIt = true;
			} else {
				didIt = false;
			} 
		}
		
		return didIt;
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			final float scaleFactor = detector.getScaleFactor();
            final int width = _currentView.getWidth();
            final int height = _currentView.getHeight();
            // getScaleFactor is relative to the previous scale event, so each step multiplies the
            // current size. A step that setNewSize rejects is simply dropped.
            final float newWidth = width * scaleFactor;
            final float newHt = height * scaleFactor;
            
            setNewSize((int)newWidth, (int)newHt);
			
			return true;
		}
	
	}
	
	
	
	private class TapListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
		/**
		 * Counts successful double-tap enlargements. With ZOOM_FACTOR 1.2, a width of 200 goes
		 * 240, 288, 345, 414, 496, and the sixth double tap restores the original size. Pinch
		 * scaling does not change this count.
		 */
		private int zoomLevel = 0;
		private static final int MAX_ZOOM_LEVEL = 5;
		private static final float ZOOM_FACTOR = 1.2f;

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		private void reset(){
			resetSize();
			zoomLevel = 0;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			//do nothing for now
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			// do nothing for now
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(zoomLevel >= MAX_ZOOM_LEVEL){
				reset();
			}else {
				final int width = _currentView.getWidth();
	            final int height = _currentView.getHeight();
	            final float newWidth = width * ZOOM_FACTOR;
	            final float newHt = height * ZOOM_FACTOR;
	            
	            // When the enlargement no longer fits, the view returns to its original size and
	            // the level to zero, so repeated double taps cycle.
	            boolean didItWork = setNewSize((int)newWidth, (int)newHt);
				
				if(didItWork){
					zoomLevel++;
				}
				else {
					//for some reason we can't zoom any more
					reset();
				}
			}
			return true;
		}
	}
}
