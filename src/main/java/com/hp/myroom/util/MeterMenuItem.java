/*
 * Drives a level meter shown as a menu item's action view; setMenuItem has to run first, since it
 * creates the MeterView that every other update writes to. Levels come either from an audio
 * Visualizer's FFT data on a given session or, when a container is supplied, from polling the
 * container's mic volume on a Timer. Both paths pass through getScaledMagnitude, which normalises
 * against the loudest value seen so far.
 */
package com.hp.myroom.util;

import android.content.Context;
import android.media.audiofx.Visualizer;
import android.view.MenuItem;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class MeterMenuItem implements Visualizer.OnDataCaptureListener {
	private static final long TIMERGAP = 120L;
	private static float MAX_AMPLITUDE_SCALE = 0.9f;
	private MeterView meterView;
	private int resourceIdOn, resourceIdOff;
	private boolean itemIsOn = true;
	private Visualizer visualizer = null;
	private Timer timer = null;	
	private AudioDataContainer audioDataContainer = null;
	/**
	 * Running peak used for normalising; it only grows, so loud input early on lowers the meter
	 * for quieter input later.
	 */
	private float maxMagnitude = 1f;

	public interface AudioDataContainer {
		int getAudioMicVolume();
	}
	
	public MeterMenuItem(float maxMagnitude) {
		this.maxMagnitude = maxMagnitude;
	}
	
	/**
	 * The meter's max of 1 matches the scaled values, which top out at MAX_AMPLITUDE_SCALE (0.9).
	 */
	public void setMenuItem(Context ctx, MenuItem item, int resourceIdOff, int resourceIdOn, boolean onOrOff, View.OnClickListener listener, AudioDataContainer container) {
		this.resourceIdOff = resourceIdOff;
		this.resourceIdOn = resourceIdOn;
		this.audioDataContainer = container;
		meterView = new MeterView(ctx);
		meterView.setMaxValue(1f);
		item.setActionView(meterView);
		meterView.setOnClickListener(listener);
		setItemOn(onOrOff);
	}

	/**
	 * Raises the running peak before dividing, so the result never exceeds 0.9. With the peak at 1
	 * and vol 200, the peak becomes 200 and the result 0.9; a later vol of 100 then gives 0.45.
	 */
	private float getScaledMagnitude(float vol) {
		if (maxMagnitude < vol ) {
			maxMagnitude = vol;
		}
		vol = (vol / maxMagnitude) * MAX_AMPLITUDE_SCALE;
		return vol;
	}
	
	/**
	 * Without a container, the Visualizer on audioSessionId is started or stopped; with one, a
	 * Timer polls the container every 120 ms after a first 120 ms delay.
	 */
	public void setVisualizer(boolean isOn, int audioSessionId) {
		if ( audioDataContainer == null ) {
			// use microphone data
			if ( isOn ) {
				startVisualizer(audioSessionId);
			} else {
				stopVisualizer();
			}
		} else {
			// use container for microphone data
			if ( isOn ) {
				// start visualizer; a timer already running is stopped first
				if ( timer != null ) {
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new AudioTimerTask(), TIMERGAP, TIMERGAP);
			} else {
				// stop logic
				if ( timer != null ) {
					// The meter is zeroed before the timer stops, so it does not stay at the last
					// polled level.
					meterView.setCurrentValue(0);
					timer.cancel();
				}
			}
		}
	}
	
	public void startVisualizer(int audioSessionId) {
		// initialize Visualizer
		stopVisualizer();
		try {
			// stopVisualizer above has released any earlier instance, so only one Visualizer holds
			// the session; setup failures are caught here and not passed to the caller.
			visualizer = new Visualizer(audioSessionId);
			int captureSize = Visualizer.getCaptureSizeRange()[0];
			visualizer.setCaptureSize(captureSize);
			// Uses the smallest allowed capture size and half the maximum capture rate, and asks
			// for FFT data only (waveform false, fft true).
			visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate()/2, false, true);
			visualizer.setEnabled(true);
		} catch (Exception e) {
			Logmr.d("Visualzier", e.getMessage());
		}
	}
	
	public void stopVisualizer() {
		if ( visualizer != null ) {
			visualizer.setEnabled(false);
			visualizer.release();
			visualizer = null;
		}
	}
	
	public void close() {
		stopVisualizer();
		if ( timer != null ) {
			timer.cancel();
		}
	}

	public boolean getItemStatus() {
		return itemIsOn;
	}

	public void setItemOn(boolean isOn) {
		itemIsOn = isOn;
		if ( meterView != null ) {
			int id = (isOn ? resourceIdOn : resourceIdOff);
	    	meterView.setBackgroundResource(id);
	    	if ( !isOn ) {
	    		meterView.setCurrentValue(0);
	    	}
		}		
	}
	
	public boolean toggleItemState() {
		this.setItemOn(!itemIsOn);
		return itemIsOn;
	}

	
	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] fft,
			int samplingRate) {
		// The FFT bytes are read as real/imaginary pairs, and the largest squared magnitude among
		// them is kept. Values under 30 count as silence: real 4 and imaginary 3 give 25, which is
		// shown as 0.
		long magnitude = 0;
		for (int i = 0; i < fft.length; i += 2) {
			byte real = fft[i];
			byte imaginary = fft[i + 1];

			long curMag = (real * real + imaginary * imaginary);
			if (curMag > magnitude) {
				magnitude = curMag;
			}
		}
		if (magnitude < 30L) {
			magnitude = 0L;
		}
		float scaledValue = this.getScaledMagnitude(magnitude);
		meterView.setCurrentValue(scaledValue);
	}

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform,
			int samplingRate) {
		Logmr.d("Internal", "This method must not be called");
	}

	private class AudioTimerTask extends TimerTask {
		@Override
		public boolean cancel() {
			meterView.setCurrentValue(0);
			return super.cancel();
		}

		@Override
		public void run() {
			float vol = audioDataContainer.getAudioMicVolume();
			vol = MeterMenuItem.this.getScaledMagnitude(vol);
			// setCurrentValue redraws through postInvalidate, so it can be called from this timer
			// thread.
			meterView.setCurrentValue(vol);
		}
	}
}
