/*
 * Checks for telephony support and opens a messaging app with prefilled text.
 */
package com.hp.myroom.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class SMSUtils {
	public static boolean doesDeviceSupportSMS(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Sends an sms via an intent
	 */
	public static void sendSMSUsingIntent(Activity actv, String msg) {
		// The sms_body extra together with the MMS-SMS type prefills the message instead of
		// sending it; startActivity throws if no app handles the intent.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", msg);
		sendIntent.setType("vnd.android-dir/mms-sms");
		actv.startActivity(sendIntent);
	}
}
