package com.hp.myroom.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Converts audio to text. Start by calling startSpeechRecognizer then call processActivityResult
 * in the activity result method. Requires the OnTextReceiver interface to be implemented to get the
 * results.
 */
public class SpeechToText {
	private OnTextReceiver receiver;

	public static boolean isRecognitionAvailable(Context ctx) {
		return SpeechRecognizer.isRecognitionAvailable(ctx);
	}
	
	/**
	 * Request code 5003 must match the one checked in processActivityResult. Returns false, after
	 * a toast, if the recognizer cannot be started.
	 */
	public boolean startSpeechRecognizer(Activity activity, OnTextReceiver receiver) {
		this.receiver = receiver;
		boolean result = true;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
		try {
			activity.startActivityForResult(intent, Constants.REQCODE_SPEECH);
		} catch (Exception e) {
			result = false;
			DisplayMsgs.toast(activity, "Speech recognition not supported on this device");
		}
		return result;
	}
	
	public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		// True means the result belonged to this request, even when it was cancelled or carried no
		// data. Only the first, best match is delivered.
		if (requestCode == Constants.REQCODE_SPEECH) {
			result = true;
			if (data == null) {
				return result;
			}

			ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// pass the best match to the receiver
			if ((thingsYouSaid != null) && (thingsYouSaid.size() > 0)) {
				if (receiver != null) {
					receiver.onText(thingsYouSaid.get(0));
				}
			}
		}
		return result;
	}

	/**
	 * Required listener
	 */
	public interface OnTextReceiver {
		void onText(String you_said);
	}
}
