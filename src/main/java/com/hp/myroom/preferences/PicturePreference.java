/*
 * Dialog preference for taking a new profile picture with the front camera. The dialog shows the
 * stored picture, a live preview sized to the layout, and a square mesh overlay that a touch
 * listener acts on. The camera opens when the preview surface is created and is released when the
 * surface is destroyed. A capture is mirrored, rotated in portrait, cropped to the mesh square and
 * shown, and it is saved to UserPrefs only when the dialog closes with a positive result.
 */
package com.hp.myroom.preferences;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.myroom.R;
import com.hp.myroom.util.CameraUtils;
import com.hp.myroom.util.Constants;
import com.hp.myroom.util.DeviceInfo;
import com.hp.myroom.util.ZoomAndDragListener;

public class PicturePreference 
	extends
		DialogPreference 
	implements 
		SurfaceHolder.Callback, 
		Camera.PictureCallback 
{
	private ImageView imgView;
	private SurfaceView surfaceView;
	private View meshView;
	private RelativeLayout cameraLayout;
	private Camera camera;
	/**
	 * Last cropped capture. It stays null until a picture is taken, which keeps onDialogClosed
	 * from saving anything.
	 */
	private Bitmap bmpNewPicture = null;

	public PicturePreference(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
	}

	public PicturePreference(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);		
	}

	@Override   
	protected View onCreateDialogView() 
	{				
		UserPrefs up = new UserPrefs(getContext());
		
	    LayoutInflater inflator = (LayoutInflater) getContext()
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View dialogView = inflator.inflate(R.layout.profile_pict_pref, null);
	    
	    // image view for current picture
	    imgView = (ImageView)dialogView.findViewById(R.id.imgView);
	    
	    Bitmap bitmap = up.getProfilePicture();
	    // Falls back to the gray user drawable when no profile picture is stored.
	    if (bitmap == null)
	    {
	    	bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.usergray);
	    }
        imgView.setImageBitmap(bitmap);
	    
        // surface view for camera      
	    surfaceView = (SurfaceView)dialogView.findViewById(R.id.surfaceView);
	    // Registering this object as the holder callback ties camera start and stop to the
	    // surface's lifetime.
	    surfaceView.getHolder().addCallback(this);

	    // the take picture button
	    Button button = (Button)dialogView.findViewById(R.id.btnCamera);
	    button.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				takePicture();
			}
		});

	    meshView = dialogView.findViewById(R.id.viewMesh);	    
	    cameraLayout = (RelativeLayout)dialogView.findViewById(R.id.layoutCamera);
	    
	    meshView.setOnTouchListener(new ZoomAndDragListener(cameraLayout,meshView));
	    
	    return dialogView;
	}

	@SuppressWarnings("deprecation")
	private void startVideo()       
	{
		try
		{		    
	        // A negative id means no front camera was found, and the method then does nothing.
	        int cameraId = CameraUtils.findFrontFacingCamera();
	        
	        if (cameraId >= 0)
            {
			    // set camera dimensions
		    	int orientation =
		    			DeviceInfo.getOrientation(getContext());

		  		float aspectRatio;
		  		
		  		// The preview is 3:4 in portrait and 4:3 otherwise, expressed as width over
		  		// height.
		  		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		  		{
		  			aspectRatio = .75f;
		  		}
		  		
		  		else 
		  		{
		  			aspectRatio = 1.3333334f;
		  		}
		  		
		  		// main preview view
		  		int width = cameraLayout.getWidth();
				// Width is capped at 480 and height follows from the aspect ratio; if that is
				// taller than the layout, height is capped and width is recomputed. Example: a
				// 600x500 layout gives 480x360 in landscape; in portrait, 480 wide gives 640 tall,
				// which is capped to 500, so width becomes 375.
				if (width > 480)
				{
					width = 480;
				}
						
				int height = cameraLayout.getHeight();
				
				LinearLayout.LayoutParams layoutParams =
						(LinearLayout.LayoutParams) cameraLayout.getLayoutParams();
				
				int ht = (int) (width / aspectRatio);
				
				if (ht > height)
				{
					ht = height;
					width = (int) (ht * aspectRatio);
				}
				
				layoutParams.width = width;
				layoutParams.height = ht;
				
				cameraLayout.setLayoutParams(layoutParams);
	
				// mesh
				RelativeLayout.LayoutParams meshLayoutParams =
						(android.widget.RelativeLayout.LayoutParams) meshView.getLayoutParams();
				
				// The mesh is a centered square with a side of half the shorter dimension.
				// Example: 480x360 gives a 180 square at left 150, top 90.
				int meshDim = (ht > width) ? 
						width / 2 
						: ht / 2;
				
				meshLayoutParams.leftMargin = (width - meshDim) / 2;
				meshLayoutParams.topMargin = (ht - meshDim) / 2;
				meshLayoutParams.height = meshDim;
				meshLayoutParams.width = meshDim;
				
				meshView.setLayoutParams(meshLayoutParams);
				
	            camera = Camera.open(cameraId);

				CameraUtils.setCameraDisplayOrientation(getContext(), camera, cameraId);
				
				Camera.Parameters params = camera.getParameters();

				params.setPreviewSize(Constants.CAMERA_VIEW_WIDTH, Constants.CAMERA_VIEW_HEIGHT);
				params.setPictureSize(Constants.CAMERA_VIEW_WIDTH, Constants.CAMERA_VIEW_HEIGHT);

				int[] fpsrange = 
						CameraUtils.findDesiredPreviewFps(params, Constants.CAMERA_PREVIEW_FPSHIGH);

				if (fpsrange != null)
				{
					params.setPreviewFpsRange(
							fpsrange[0],
							fpsrange[1]);
				}
				
				// Parameters are read back after setting them because the camera may not keep
				// every requested value, and the buffer size must match what it actually uses.
				camera.setParameters(params);
				
				params = camera.getParameters();
				
				int previewFormat = params.getPreviewFormat();

				int bitsPerPixel = ImageFormat
						.getBitsPerPixel(previewFormat);

				Camera.Size previewSize = params.getPreviewSize();

				int frameSizeInBits = previewSize.width * bitsPerPixel
						* previewSize.height;

				// Bits are rounded up to whole bytes. Example: 12 bits per pixel at 640x480 gives
				// 3686400 bits, or 460800 bytes.
				int frameSizeInBytes = frameSizeInBits / 8;

				if ((frameSizeInBits % 8) > 0)
				{
					frameSizeInBytes++;
				}

				byte[] frameBuffer = new byte[frameSizeInBytes];
				
				camera.addCallbackBuffer(frameBuffer);
			    camera.setPreviewDisplay(surfaceView.getHolder());
			    camera.startPreview();
            }
		}
		catch (Exception e)
		{
		    
		}
	}    

	private void stopVideo()
	{
		try
		{
			// Releasing and nulling the camera lets takePicture and onPictureTaken see that no
			// camera is open.
			if (camera != null)
			{
			    camera.stopPreview();
			    camera.setPreviewDisplay(null);
			    
			    camera.release();
			    camera = null;
			}			
		}
		catch (Exception e) 
		{
		    
		}
	}

	@Override
	protected void onBindDialogView(View view) 
	{		
		super.onBindDialogView(view);
	} 

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{

	}

	public void surfaceCreated(SurfaceHolder surfaceholder) 
	{
		startVideo();       
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) 
	{
		stopVideo();		
	}

	@Override
	public void onActivityDestroy() 
	{
		super.onActivityDestroy();
	}

	@Override	  

	protected void onDialogClosed(boolean positiveResult) 
	{			
		// Only a confirmed dialog with a captured picture writes to UserPrefs, and commitChanges
		// after the set persists it.
		if (positiveResult &&
			bmpNewPicture != null)
		{		
			UserPrefs up = new UserPrefs(getContext());
			
			up.setProfilePicture(bmpNewPicture);
			up.commitChanges();	 		 
		};   

		super.onDialogClosed(positiveResult); 

	}

	private void takePicture()
	{
		if (camera != null)
		{		
			try
			{
				// Passes this object as the JPEG callback; the camera stops its preview while
				// capturing.
				camera.takePicture(null, null, this);
			}
			catch (RuntimeException e)
			{
				// A capture is still running: the preview stays stopped until onPictureTaken.
			}
		}
	}

	public void onPictureTaken(byte[] data, Camera camera) 
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		
        int orientation =
                getContext().getResources().getConfiguration().orientation;
        
        // The image is mirrored horizontally first and then rotated 90 degrees in portrait, so the
        // bitmap matches the mirrored front preview in the current orientation.
        Matrix mtx = new Matrix();
        
        // mirror image
        mtx.preScale(-1, 1);
        
        // rotate for portrait 
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
	        mtx.postRotate(90);
        }
        
        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), mtx, true);
		
		// crop picture
		int bmpWd = bitmap.getWidth();
		
		RelativeLayout.LayoutParams prms =
				(android.widget.RelativeLayout.LayoutParams) 
					meshView.getLayoutParams();
		
		int xLoc = prms.leftMargin;
        int yLoc = prms.topMargin;
		int width = prms.width;		
				
		int cameraViewWidth = surfaceView.getWidth();
		
		// Mesh margins and size are in preview pixels. One scale factor, bitmap width over surface
		// width, maps x, y and the side length into bitmap pixels. Example: a bitmap 960 wide on a
		// 480 surface scales a 180 square at (150, 90) to a 360 square at (300, 180).
		float scaleW = (float) bmpWd / (float) cameraViewWidth;
		
        xLoc = (int) (xLoc * scaleW);		
        yLoc = (int) (yLoc * scaleW);		
        width = (int) (width * scaleW); 
        // Height equals width so the crop stays square like the mesh.
        int height = width;
		
		bitmap = Bitmap.createBitmap(bitmap,xLoc,yLoc,width,height);

		// set image view
		imgView.setImageBitmap(bitmap);
	    // Kept for onDialogClosed; a later capture replaces it.
	    bmpNewPicture = bitmap;
	        
	    // restart camera, unless the dialog has closed and released it meanwhile
    	if (this.camera != null)
    		this.camera.startPreview();
	}
}
