/*
 * Builds an AlertDialog on the create_key layout with an email button, a cancel button, and an SMS
 * button only where the device supports SMS. The send buttons build the invitation from the
 * current key and the room name at click time. Closing the dialog in any way calls
 * onQuickKeyDlgDismissed on the RoomActivity.
 */
package com.hp.myroom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hp.myroom.util.SMSUtils;

/**
 * Shows the quick key of the room and offers to send it as an invitation by email or, where the
 * device can, by SMS. The key may arrive after the dialog is shown; setQuickKey fills it in then.
 */
public class QuickKeyDialog extends AlertDialog {

	private RoomActivity _ra;
	private TextView _txtQuickKey;
	/**
	 * Starts empty, so fixButtons keeps sending disabled until setQuickKey supplies a key.
	 */
	private String _quickKey = "";

	public QuickKeyDialog(RoomActivity ra) {
		super(ra);
		_ra = ra;

		View v = ra.getLayoutInflater().inflate(R.layout.create_key, null);
		_txtQuickKey = (TextView) v.findViewById(R.id.txtQuickKey);
		setView(v);
		setTitle(R.string.createKey);

		setButton(BUTTON_POSITIVE, ra.getText(R.string.sendEmail), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EmailUtils.sendEmailViaIntent(_ra, null, getInviteSubject(), getInviteMessage());
			}
		});
		// Without SMS support there is no neutral button, and fixButtons gets null for it.
		if (SMSUtils.doesDeviceSupportSMS(ra)) {
			setButton(BUTTON_NEUTRAL, ra.getText(R.string.sendSMS), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SMSUtils.sendSMSUsingIntent(_ra, getInviteMessage());
				}
			});
		}
		// A null listener makes cancel only close the dialog, which still runs the dismiss
		// listener.
		setButton(BUTTON_NEGATIVE, ra.getText(R.string.cancel), (DialogInterface.OnClickListener) null);

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				_ra.onQuickKeyDlgDismissed();
			}
		});
	}

	/**
	 * A null or empty key means it has not arrived yet; the send buttons wait for it.
	 */
	public void setQuickKey(String key) {
		// Null becomes empty so that fixButtons can call isEmpty without a null check.
		_quickKey = (key == null) ? "" : key;
		_txtQuickKey.setText(_quickKey);
		fixButtons();
	}

	/**
	 * The buttons exist only once the dialog is shown: call this after show(). Sending is
	 * enabled only while there is a key to send.
	 */
	public void fixButtons() {
		boolean hasKey = !_quickKey.isEmpty();
		Button btnEmail = getButton(BUTTON_POSITIVE);
		if (btnEmail != null)
			btnEmail.setEnabled(hasKey);
		Button btnSMS = getButton(BUTTON_NEUTRAL);
		if (btnSMS != null)
			btnSMS.setEnabled(hasKey);
	}

	private String getInviteSubject() {
		return _ra.getString(R.string.quickKeyInviteSubject, _ra._vroom.getRoomName());
	}

	private String getInviteMessage() {
		return _ra.getString(R.string.inviteMsg, _quickKey, _ra._vroom.getRoomName());
	}
}
