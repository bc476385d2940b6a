/*
 * Shows a camera preview inside a bordered LinearLayout and streams its frames through `vroom`.
 * The inner CameraPreviewX listens for surface callbacks. Its startVideo records that video is
 * wanted but only starts once a camera is present and the surface exists, so surfaceCreated runs
 * it again when the surface arrives later. A running preview gets a chosen format, frame rate and
 * fixed size, plus one reusable frame buffer whose frames go to Video.fillEncoder under a stream
 * id from vroom. The outer class passes start, stop, release and state queries to the inner view
 * created by its five-argument constructor.
 */
package com.hp.myroom.viewcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.hp.myroom.R;
import com.hp.myroom.Vroom;
import com.hp.myroom.util.Constants;
import com.hp.myroom.util.Logmr;

import java.io.IOException;
import java.util.Iterator;

public class CameraPreview extends LinearLayout {

	static class CameraPreviewX extends SurfaceView implements SurfaceHolder.Callback {
		private android.hardware.Camera mCamera;
	    Video mVideo;

	    private boolean _surfaceReady = false;
	    /**
	     * Set by startVideo even when it returns early, and cleared by stopVideo. It records
	     * intent, not whether frames are actually flowing.
	     */
	    public boolean _desiredStateOn = false;

	    private SurfaceHolder mHolder;
		Vroom vroom = null;
		/**
		 * A new id is taken on each start; the frame callback and stopVideo both use the latest
		 * one.
		 */
		int streamId = 0;


		public CameraPreviewX(Context ctx){
			super(ctx);
		}
		
	    public CameraPreviewX(Context ctx, Camera camera, Video _video, final Vroom _vroom, final int _cameraAngle) {
	        super(ctx);
	        mCamera = camera;
	        mVideo = _video;
	        vroom = _vroom;

	        mHolder = getHolder();
	        mHolder.addCallback(this);
	    }
	
	    /**
	     * Nulls the camera after releasing it, so later calls do nothing and startVideo returns
	     * early.
	     */
	    public void release() {
	    	if(mCamera != null) {
	    		stopVideo();
	    		mCamera.release();
	    		mCamera = null;
	    	}
	    }
        
	    public void startVideo() {
	    	_desiredStateOn = true;

	    	// When the surface is not ready yet, surfaceCreated calls this method again because
	    	// _desiredStateOn is now set.
	    	if((mCamera == null) || !_surfaceReady) {
	    		return;
	    	}

	    	streamId = vroom.nextStreamId();
	        vroom.startVideo(streamId, 0, mVideo.mWidth, mVideo.mHeight);
	        
	        mCamera.setErrorCallback(new Camera.ErrorCallback() {
	        			@Override
	        			public void onError(int error, Camera camera) {
	        			}
	        });
	        
	        Camera.Parameters parameters = mCamera.getParameters();
            final int desiredFormat = ImageFormat.NV21;
            int imageFormat = -1;
            
            // Prefers NV21 and otherwise uses the first listed format. For example, [YV12, NV21]
            // gives NV21, while [YV12] gives YV12.
            Iterator<Integer> supportedPreviewFormatsIterator = parameters.getSupportedPreviewFormats().iterator();
            while ( supportedPreviewFormatsIterator.hasNext()){
                Integer tmpFormat = supportedPreviewFormatsIterator.next();
                if (tmpFormat == desiredFormat) {
                    imageFormat = tmpFormat;
                    break;
                } else if (imageFormat == -1) {
                	//set the first format if we haven't found what we really want
                    imageFormat = tmpFormat;
                }
            }
            
            parameters.setPreviewFormat(imageFormat);
            
            {
                // zero means no matching range was found
                int min_fps=0; 
                int max_fps=0;
                Iterator <int[]> supportedPreviewFpsIterator = parameters.getSupportedPreviewFpsRange().iterator();
                while ( supportedPreviewFpsIterator.hasNext()){
                	int[] tmpFpsRange = supportedPreviewFpsIterator.next();
                	// Entries shorter than two values are skipped. If several ranges have the
                	// wanted maximum, the last one wins.
                	if ( tmpFpsRange.length > 1 ){
                		int tmpMin = tmpFpsRange[0];
                		int tmpMax = tmpFpsRange[1];
                		if ( tmpMax == Constants.CAMERA_PREVIEW_FPSHIGH ){
                			min_fps = tmpMin;
                			max_fps = tmpMax;
                		}                			
                	}
                    StringBuffer sb = new StringBuffer();
                    sb.append( "supportedPreviewRate: " );
                    for (int rate : tmpFpsRange ){
                    	sb.append( "" + rate + ", " );
                    }
                }
                // use a preview range whose upper bound is 15fps, if the camera offers one
                if ( max_fps > 0 ){
                    parameters.setPreviewFpsRange(min_fps, max_fps);
                }
            }
            
            // fixed 640x480 picture and preview size
            parameters.setPictureSize(Constants.CAMERA_VIEW_WIDTH, Constants.CAMERA_VIEW_HEIGHT);
            // The buffer below is sized from mVideo.mWidth and mHeight, so it must be at least as
            // large as the frame for this preview size, or the camera delivers no frames.
            parameters.setPreviewSize(Constants.CAMERA_VIEW_WIDTH, Constants.CAMERA_VIEW_HEIGHT);
            
	        mCamera.setParameters(parameters);
	        SurfaceHolder videoCaptureViewHolder = getHolder();
	        
	        try {
	        	// A failure here is ignored and startPreview still runs.
	        	mCamera.setPreviewDisplay(videoCaptureViewHolder);
	        } catch (Throwable t) {
	        	//ignore this
	        }

	        // For 640x480 this is 307200 luma plus 153600 chroma bytes, 460800 in total.
	        int yuvSize = (mVideo.mWidth * mVideo.mHeight * 3)/2;  //yuv frame is 1.5 times resolution
	        // Only one buffer is queued, so each frame must hand it back through addCallbackBuffer
	        // or delivery stops.
	        mCamera.addCallbackBuffer(new byte[yuvSize]);

	        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
				private long timestamp=0;
				@Override
				public synchronized void onPreviewFrame(byte[] data, Camera camera) {
					// The timestamp starts at 0, so the first frame is always encoded. A dropped
					// frame still returns its buffer below.
					long curTime = System.currentTimeMillis(); long elapsed = curTime-timestamp;
					try {
						if(elapsed > 75){  //don't send > 15fps
							timestamp = curTime;
							mVideo.fillEncoder(data, streamId);
						}
						
						camera.addCallbackBuffer(data);
					} catch (Exception ex) {
						// An exception from encoding or re-queueing the buffer ends the stream.
						stopVideo();
					}
				}
	        });
	        
	        try {
	            // Important: Call startPreview() to start updating the preview
	            // surface. Preview must be started before you can take a picture.
	            mCamera.startPreview();

                // play the video recording start sound to let them know
                MediaActionSound ms = new MediaActionSound();
                ms.play(MediaActionSound.START_VIDEO_RECORDING);
	            
	        } catch (Throwable t) {
	        	// A failure to start the preview or to play the sound stops video, which also
	        	// clears _desiredStateOn.
	        	stopVideo();
	        }
	    }

	    /**
	     * Tells vroom to stop the stream even when no camera is held. The camera itself stays
	     * open, so only release closes it.
	     */
	    public void stopVideo() {
	    	vroom.stopVideo(streamId, 0);
	    	_desiredStateOn = false;
	    	
	        if (mCamera != null) {
	            // Call stopPreview() to stop updating the preview surface.
	            try {
					mCamera.stopPreview();
		            mCamera.setPreviewDisplay(null);
		            mCamera.setPreviewCallbackWithBuffer(null);

	            } catch (IOException ex) {
	            	Logmr.internal(ex);
	            }
	        }
	    }

	    @Override
	    public void surfaceCreated(SurfaceHolder holder) {
	        // The surface has been created, now tell the camera where to draw the preview.
	        _surfaceReady = true;
	    	if(_desiredStateOn) {
	    		startVideo();
	    	}
	    }

	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
	        // the surface is gone, so stop the preview
	        _surfaceReady = false;
	    	// Because stopVideo clears _desiredStateOn, a newly created surface does not restart
	    	// video on its own.
	    	stopVideo();
	    }

	    @Override
	    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	    }
	}

	private CameraPreviewX _actualView = null;
    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context ctx, Camera camera, Video _video, final Vroom _vroom, final int _cameraAngle){
    	super(ctx);
    	_actualView = new CameraPreviewX(ctx, camera, _video, _vroom, _cameraAngle);
        setBackgroundResource(R.drawable.border_local_user);
        addView(_actualView);
    }

    /**
     * Both methods report the requested state, not whether the preview is running.
     */
    public boolean getDesiredStateOn() { return _actualView._desiredStateOn; } 
    public boolean isOn() { return _actualView._desiredStateOn; } 

	public void startVideo() { 
		_actualView.startVideo(); 
	}
	
	public void stopVideo() { 
		_actualView.stopVideo(); 
	}

    public void release() { 
    	_actualView.release(); 
    }
}
