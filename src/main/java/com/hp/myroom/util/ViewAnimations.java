/*
 * Starts and stops per-view blinking and runs a one-off spin. Blink state lives in two view tags:
 * blink_key caches the animation and blink_key_on records whether it is running, and the view
 * object serves as the lock for that flag.
 */
package com.hp.myroom.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.hp.myroom.R;

public class ViewAnimations {
	public static void startBlink(View v) {
		// The fade from opaque to clear over 500 ms, reversing forever, is built once per view and
		// reused on later calls.
		AlphaAnimation animation = (AlphaAnimation) v.getTag(R.id.blink_key);
		if (animation == null) {
			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.REVERSE);
			v.setTag(R.id.blink_key, animation);
			v.setTag(R.id.blink_key_on, false);
		}

		synchronized(v) {
			boolean isAnimating = (Boolean) v.getTag(R.id.blink_key_on);
			// Checking the flag keeps a second start from restarting a blink that is already
			// running.
			if (!isAnimating) {
				v.startAnimation(animation);
				v.setTag(R.id.blink_key_on, true);
			}
		}
	}

	public static boolean isBlinking(View v) {
		synchronized(v) {
			Boolean isAnimating = (Boolean) v.getTag(R.id.blink_key_on);
			// A view never passed to startBlink has no flag tag and reports false.
			return isAnimating == null ? false : isAnimating;
		}
	}

	public static void stopBlink(View v) {
		synchronized(v) {
			// clearAnimation removes whatever animation is on the view; the cached blink animation
			// stays in its tag for reuse.
			v.clearAnimation();
			v.setTag(R.id.blink_key_on, false);
		}
	}
	
	public static void rotateImage(ImageView v) {
	    // One full turn around the view's centre in 500 ms, played once.
	    RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
	            Animation.RELATIVE_TO_SELF, 0.5f);
	    animation.setInterpolator(new LinearInterpolator());
	    animation.setDuration(500);
	    v.startAnimation(animation);
	}
}
