/*
 * Static helpers over the deprecated android.hardware.Camera API: they find the front camera, turn
 * its preview to match the display's rotation, and pick a preview frame-rate range.
 */
package com.hp.myroom.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

@SuppressWarnings("deprecation")
public class CameraUtils {
	/**
	 * Returns the id of the first front-facing camera, or -1 when there is none.
	 */
	public static int findFrontFacingCamera() {
		int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Turns the preview upright for the current rotation of the display. A front camera's
	 * preview is mirrored, so its angle is taken the other way round.
	 */
	public static void setCameraDisplayOrientation(Context context, Camera camera, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Stays 0 for a rotation value outside the four cases.
		int degrees = 0;
		switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		int angle;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			angle = (info.orientation + degrees) % 360;
			// Example: a front camera with orientation 270 on a display rotated 90 gives (270 +
			// 90) % 360 = 0, then (360 - 0) % 360 = 0.
			angle = (360 - angle) % 360;
		} else {
			// Adding 360 keeps the result non-negative: orientation 90 with rotation 270 gives (90
			// - 270 + 360) % 360 = 180.
			angle = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(angle);
	}

	/**
	 * Of the supported preview ranges (in frames per second times 1000) that hold fps, returns the
	 * one with the lowest upper bound; null when no range holds it.
	 */
	public static int[] findDesiredPreviewFps(Camera.Parameters params, int fps) {
		int[] best = null;
		List<int[]> ranges = params.getSupportedPreviewFpsRange();
		for (int[] range : ranges) {
			int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
			int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
			// fps uses the same units as the ranges, e.g. 15000 for 15 frames per second. Given
			// [15000, 30000] and [15000, 15000], it picks the second, and a tie keeps the range
			// met first.
			if (min <= fps && fps <= max && (best == null || max < best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])) {
				best = range;
			}
		}
		return best;
	}
}
