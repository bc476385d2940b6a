package com.hp.myroom.viewcamera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.Surface;

import com.hp.myroom.MessageReceiver;
import com.hp.myroom.Native.DirectBuffer;
import com.hp.myroom.Native.VP8Codec;
import com.hp.myroom.RoomActivity;
import com.hp.myroom.Vroom;
import com.hp.myroom.util.Constants;
import com.hp.myroom.util.Logmr;

public class Video {
    public int degrees = 0; // android view degrees: 0,90,180,270
    public int cameraAngle = 0; // android stream degrees: 0,90,180,270
    public int previewAngle = 0; //degrees to display
    public int frontCameraId = -1;
    public int backCameraId = -1;
    
	MessageReceiver receiver; 
	Vroom vroom=null;
	public int mWidth=Constants.CAMERA_VIEW_WIDTH;
	public int mHeight=Constants.CAMERA_VIEW_HEIGHT;
	VP8Codec.Encoder vp8Encoder=null;
	int inputBufferAlloc=0;
	DirectBuffer inputBuffer=null;
	boolean forceKeyFrame = false;
	boolean initialized = false;
	byte[] output;

	public Video(RoomActivity _ra, Vroom _vroom, int _orientation) {
		receiver = _ra;
		vroom = _vroom;
		vp8Encoder = null;
		inputBufferAlloc = 0;
		inputBuffer = null;
		// form list of cameras (support front and back)

		int cameraId = _vroom.cameraIdx;
		
		checkCameraHardware((Context) receiver);		
		int cameraCount = Camera.getNumberOfCameras();
		// If several cameras face the same way, the last one found wins.
		for (int i=0; i<cameraCount; ++i) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = i;
			}

			if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = i;
			}
		}
		
		// if existent preference is not set then default to front then back
		// else whatever was persisted beforehand is okay
		if ( cameraId == -1 ) {
			cameraId = frontCameraId;
		}		
		if ( cameraId == -1 ) {
			cameraId = backCameraId;
		}		
		_vroom.cameraIdx = cameraId;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = _ra.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: degrees=0; break;
            case Surface.ROTATION_90: degrees=90; break;
            case Surface.ROTATION_180: degrees=180; break;
            case Surface.ROTATION_270: degrees=270; break;
        }
        if (cameraId == frontCameraId) {
            // front facing compensation to negate camera angle value, the image is mirrored
        	cameraAngle = (info.orientation+degrees) % 360;
        	cameraAngle = (360-cameraAngle) % 360;
        	previewAngle = cameraAngle;

        } else { // back-facing
        	// Example for the back camera with orientation 90 and rotation 0: the preview gets 90
        	// and the stream gets 270. Adding 360 keeps the value non-negative before the modulo.
        	cameraAngle = (info.orientation-degrees+360) % 360;
        	previewAngle = cameraAngle;
        	cameraAngle = (360-cameraAngle) % 360;
        }
        // in portrait swap 90 and 270
        if ( _orientation == Configuration.ORIENTATION_PORTRAIT ){
        	// Portrait then turns a stream angle of 90 into 270 and 270 into 90. Angles of 0 and
        	// 180 are unchanged.
        	if ( cameraAngle == 90 ){
        		cameraAngle = 270;
        	} else if ( cameraAngle == 270 ){
        		cameraAngle = 90;
        	}
        }
	}

	public void close() {
	}
	
	public void initCodec(int width, int height) {
		mWidth = width;
		mHeight = height;
		initialized = true;

		// For 90 or 270 the encoder gets swapped dimensions, e.g. 640x480 becomes 480x640.
		if((cameraAngle == 0) || (cameraAngle == 180)) {
			vp8Encoder = new VP8Codec.Encoder(width, height, 300, 800);
		} else {
			vp8Encoder = new VP8Codec.Encoder(height, width, 300, 800);
		}
	}
	
	public void requestKey() {
		forceKeyFrame = true;
	}
	
	public void fillEncoder(byte[] input, int streamId) {
		if(!initialized) {
			// On the first frame, the codec is created lazily from the current mWidth and mHeight.
			initCodec(mWidth, mHeight);
		}

		// The direct buffer only ever grows and is reused for later frames of equal or smaller
		// size.
		if(inputBufferAlloc < input.length) {
			inputBufferAlloc = input.length;
			inputBuffer = DirectBuffer.allocateDirect(inputBufferAlloc);
		}

		inputBuffer.rewind();
	    inputBuffer.put(input);
	    inputBuffer.rewind();

	    try {
			VP8Codec.Encoder.EncodedFrame frame = vp8Encoder.encode(inputBuffer, input.length, forceKeyFrame, cameraAngle);
			if(frame != null) {
				// The key-frame request is cleared only when the encoder returns a frame. A null
				// result keeps it pending.
				boolean isKey = frame.IsKeyFrame; forceKeyFrame = false;

				// swap width and height when the stream is rotated by 90 or 270
				if(cameraAngle == 0 || cameraAngle == 180) {
					vroom.sendVideoFrame(streamId, isKey, mWidth, mHeight, frame.Size, frame.Data);
				} else {
					vroom.sendVideoFrame(streamId, isKey, mHeight, mWidth, frame.Size, frame.Data);
				}
			}			
		} catch (Exception ex) {
			Logmr.internal(ex);
		}

	}

    /** Check if this device has a camera */
    public boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(int cameraId){
        Camera c = null;
        try {
            // A negative id opens the default camera. Any exception yields null instead of being
            // thrown.
            if (cameraId >= 0) {
                c = Camera.open(cameraId); // attempt to get a Camera instance
            } else {
                c = Camera.open();
            }
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
}
