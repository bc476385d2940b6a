package com.hp.myroom.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * When video is off, draws the default bitmap stretched over the whole surface.
 */
public class MediaSurfaceView extends SurfaceView {
	private Matrix _matrix = new Matrix();
	private Bitmap _bmpDefault;

	public MediaSurfaceView(Context context) {
		super(context);
		// by default, video is disabled
		enableVideo(false);
	}

	public MediaSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
		// by default, video is disabled
		enableVideo(false);
    }

    public MediaSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		// by default, video is disabled
		enableVideo(false);
    }
    
    public void setImage(Bitmap bmp) {
    	// Locks against onDraw so the bitmap cannot change during a draw.
    	synchronized (this) {
			_bmpDefault = bmp;
		}
    }
	
	public void enableVideo(boolean onOrOff) {
		// Passing true skips onDraw, so the bitmap is not painted over video. Passing false lets
		// onDraw run.
		super.setWillNotDraw(onOrOff);
	}

	@Override
	public void onDraw(Canvas canvas) {
		synchronized (this) {
			if ( _bmpDefault != null ) {
				// get the bitmap's dimensions
				int width = _bmpDefault.getWidth();
				int height = _bmpDefault.getHeight();

				// get canvas's dimensions
				int newWidth = canvas.getWidth();
				int newHt = canvas.getHeight();

				// get scaling values
				float scaleW = (float) newWidth / (float) width;
				float scaleH = (float) newHt / (float) height;

				// use matrix variable to reduce instance creation
				_matrix.setScale(scaleW, scaleH);

				// redraw the default image
				canvas.drawBitmap(_bmpDefault, _matrix, null);

				// force a redraw
				this.invalidate();
			}
		}
	}
}
