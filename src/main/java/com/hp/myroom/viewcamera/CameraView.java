package com.hp.myroom.viewcamera;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.myroom.RoomActivity;

public class CameraView implements View.OnTouchListener {
	private int _xDelta;
	private int _yDelta;
	private int orientation;
	private RoomActivity _ra = null;
	
	private int originalWidth;
	private int originalHeight;
	private int originalX;
	private int originalY;
	int oldDist;
	
	private Video _video = null;
	private CameraPreview _cameraPreview = null;

	public LinearLayout _view = null; 

	/**
	 * If no camera opens, _cameraPreview stays null and no listener is attached. Otherwise the
	 * preview starts hidden at (50,50), sized 240x320 in portrait or 320x240 in landscape.
	 */
	public void buildCameraView(RoomActivity ra, int _orientation) {
		_ra = ra;
		orientation = _orientation;
		_video = new Video(ra, ra._vroom, _orientation);
		Camera camera = Video.getCameraInstance(ra._vroom.cameraIdx);
		if(camera != null) {
			_cameraPreview = new CameraPreview(ra, camera, _video, ra._vroom, _video.cameraAngle);
			camera.setDisplayOrientation(_video.previewAngle);
		}

		if (_cameraPreview != null) {
			_cameraPreview.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams lp;
			if(orientation == Configuration.ORIENTATION_PORTRAIT){
				lp = new RelativeLayout.LayoutParams(240, 320);
			} else {
				lp = new RelativeLayout.LayoutParams(320, 240);
			}
			
			lp.leftMargin = 50;
			lp.topMargin = 50;
			_cameraPreview.setLayoutParams(lp);
			_cameraPreview.setOnTouchListener(this);
		}		
	}
	
	public int frontCameraIdx() {
		// -1 when no camera of that facing was found, or the view was never built.
		return _video != null ? _video.frontCameraId : -1;
	}

	public int backCameraIdx() {
		return _video != null ? _video.backCameraId : -1;
	}
	
	public int cameraCount() {
		int cnt = 0;
		if ( _video != null ) {
			if ( _video.frontCameraId > -1 ) ++cnt;
			if ( _video.backCameraId > -1 ) ++cnt;
		}
		return cnt;
	}
	
	public CameraPreview getCameraPreview() { 
		return _cameraPreview;
	}
	
	public void onPause() {
		if(_cameraPreview != null) {
			// Releases the camera. buildCameraView must run again to open a new one.
			_cameraPreview.release();
		}
	}
	
	public void onRequestKeyFrame() {
		if(_video != null) {
			_video.requestKey();
		}
	}

	boolean modeZoom = false;
	boolean skipAPinch = false;
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			modeZoom = false;

			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v
					.getLayoutParams();
			
			_xDelta = X - lParams.leftMargin;
			_yDelta = Y - lParams.topMargin;

			// Pinch sizes are computed from this snapshot, not from the previous move, so resizing
			// does not build up across move events.
			originalX = lParams.leftMargin;
			originalY = lParams.topMargin;
			originalWidth = lParams.width;
			originalHeight = lParams.height;

			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			modeZoom = true;
			// Finger distance at the start of the pinch. Every later move is measured against it.
			oldDist = spacing(event);
			break;
		case MotionEvent.ACTION_MOVE:

			// toggled on every move event
			skipAPinch = !skipAPinch;
			if (modeZoom) {
				if (event.getPointerCount() < 2) {
					// not enough fingers for a pinch, ignore this event
					return true;
				}

				final int minFrameHeight = 80;
				final int minFrameWidth = (int)(minFrameHeight*0.75f);  //4/3
				final int maxFrameHeight = 640;
				final int maxFrameWidth = (int)(maxFrameHeight*0.75f);  //4/3
				final int minFingerDist = 10; // anything less is that fingers
												// are squashed so outside of
												// algorithm range, ignore it
												
				// calculate the new stretch of the finger from the beginning of the pinch
				int newDist = spacing(event);
				
				// if they have moved them at least a little then let's try resizing
				if (newDist > minFingerDist) {
					// how much have they pinched in?
					// if positive they have pinched in, if negative spread out
					// it is also the number of pixels to shrink the video by
					int deltaDist = oldDist - newDist; 
					
					// now work out the new size and position of the video frame
					int newWidth;
					int newHeight;
					
					if ( orientation == Configuration.ORIENTATION_PORTRAIT ) {
						newHeight = originalHeight - deltaDist;
						newWidth = (int)(newHeight * 0.75f); //4/3
						
						// smaller than this and they can't select by touch again :)
						if(newHeight < minFrameHeight){
							newHeight = minFrameHeight;
							newWidth = minFrameWidth;
						}
						
						// this is as big as it gets
						if(newHeight > maxFrameHeight){
							newHeight = maxFrameHeight;
							newWidth = maxFrameWidth;
						}
					}
					else {
						newWidth = originalWidth - deltaDist;
						newHeight = (int)(newWidth * 0.75f); //4/3
						
						// smaller than this and they can't select by touch again :)
						if(newWidth < minFrameHeight){
							newWidth = minFrameHeight;
							newHeight = minFrameWidth;
						}
						
						// this is as big as it gets
						if(newWidth > maxFrameHeight){
							newWidth = maxFrameHeight;
							newHeight = maxFrameWidth;
						}
					}
					
					//work out offset for new layout params relative to the old size
					int xPosOffset = (originalWidth - newWidth)/2;
					int yPosOffset = (originalHeight - newHeight)/2;

					RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
					rlParams.leftMargin = originalX + xPosOffset;
					rlParams.topMargin = originalY + yPosOffset;
					rlParams.width = newWidth;
					rlParams.height = newHeight;
					
					v.setLayoutParams(rlParams);
				}
			} else {
				// not in zoom mode so it must be in drag mode

				RelativeLayout.LayoutParams lParams2 = (RelativeLayout.LayoutParams) v
						.getLayoutParams();

				// the container view size
				final int containerWidth = _ra.rootLayout.getWidth();
				final int containerHt = _ra.rootLayout.getHeight();

				// the view size
				final int viewWidth = lParams2.width;
				final int viewHt = lParams2.height;

				int newX = X - _xDelta;
				int newY = Y - _yDelta;
				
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
				
				lParams2.leftMargin = newX;
				lParams2.topMargin = newY;
				 v.setLayoutParams(lParams2);
			}
			break;

		}
		_ra.rootLayout.invalidate();
		return true;
	}

	// distance between the first two pointers
	private int spacing(MotionEvent event) {
		int dist = 0;
		// Returns 0 with fewer than two pointers, which fails the minFingerDist check.
		if (event.getPointerCount() >= 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			dist = (int)Math.sqrt(x * x + y * y);
		}
		
		return dist;
	}
}
