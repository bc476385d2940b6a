/*
 * Keeps the box's text and visibility in step with a NotificationList. Every change goes to the
 * list first, and then the TextView is refilled from the list's whole joined text, so the box
 * never holds text of its own. The constructor takes its starting state from the list, and closing
 * hides only the view.
 */
package com.hp.myroom;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * The notice box at the top of the room screen. It shows the notices of a NotificationList, one a
 * line, and is hidden when there are none or when the user closes it. The list belongs to Vroom,
 * so a re-created activity shows the notices again.
 */
public class Notification {

	private NotificationList _list;
	private View _view;
	private TextView _tvNotice;

	public Notification(Activity activity, NotificationList list) {
		_list = list;
		// Inflated without a parent, so the box appears only once the caller adds getView() to a
		// layout.
		_view = activity.getLayoutInflater().inflate(R.layout.notification, null);
		_tvNotice = (TextView) _view.findViewById(R.id.tvNotice);
		View btnClose = _view.findViewById(R.id.btnNoticeClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the box is closed; the notices stay and the next popup shows them again.
				_view.setVisibility(View.GONE);
			}
		});
		_tvNotice.setText(_list.getText());
		// A box built while notices remain starts visible, even if an earlier box was closed.
		_view.setVisibility(_list.isEmpty() ? View.GONE : View.VISIBLE);
	}

	public View getView() {
		return _view;
	}

	/**
	 * Adds or replaces the person's notice of this type. With fShowPopup the box is shown even if
	 * the user closed it; otherwise only its text changes.
	 */
	public void showNotice(Person person, NotificationList.NotificationType type, String message, boolean fShowPopup) {
		_list.add(person, type, message);
		_tvNotice.setText(_list.getText());
		if (fShowPopup)
			_view.setVisibility(View.VISIBLE);
	}

	/**
	 * Removes the person's notice of this type, or every notice of the type for a null person.
	 * The box is hidden once no notice is left.
	 */
	public void removeNotice(Person person, NotificationList.NotificationType type) {
		_list.remove(person, type);
		_tvNotice.setText(_list.getText());
		// Removing never shows the box; it can only hide it, and only once the list is empty.
		if (_list.isEmpty())
			_view.setVisibility(View.GONE);
	}

	/**
	 * The room's style colours every text of the screen, this box's too; the notice keeps dark
	 * text on the box's own light background.
	 */
	public void ensureTextColorVisible() {
		_tvNotice.setTextColor(Color.BLACK);
	}
}
