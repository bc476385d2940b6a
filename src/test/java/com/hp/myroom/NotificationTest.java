/*
 * Exercises Notification, the notice box that draws its lines from a NotificationList, under
 * Robolectric with a bare Activity. The lines live in the list, not the box, so a second
 * Notification made on the same list shows them at once. A repeat showNotice for the same person
 * and type replaces that person's line and moves it last. removeNotice with a person drops that
 * person's line, and with null drops every line of the type. The box is GONE when empty or closed,
 * and opens again on the next notice.
 */
package com.hp.myroom;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationTest {

	private static final NotificationList.NotificationType HAND = NotificationList.NotificationType.RAISE_HAND;

	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private Person ann = new Person(11, "Ann", null, (byte) 0, (byte) 0);
	private Person bob = new Person(12, "Bob", null, (byte) 0, (byte) 0);

	/**
	 * Reads the box's tvNotice text, where the notice lines are joined by newlines.
	 */
	private static String text(Notification n) {
		return ((TextView) n.getView().findViewById(R.id.tvNotice)).getText().toString();
	}

	@Test
	public void raisedHandsStayAcrossRecreationUntilLowered() {
		NotificationList list = new NotificationList();
		Notification first = new Notification(activity, list);
		assertEquals(View.GONE, first.getView().getVisibility());

		first.showNotice(ann, HAND, "Ann raised", true);
		first.showNotice(bob, HAND, "Bob raised", true);
		first.showNotice(ann, HAND, "Ann raised again", true);
		// Ann's second raise replaces her first line and goes after Bob's, so the order is Bob,
		// then Ann.
		assertEquals("Bob raised\nAnn raised again", text(first));

		// a re-created RoomActivity builds a new Notification on Vroom's list
		Notification again = new Notification(activity, list);
		assertEquals(View.VISIBLE, again.getView().getVisibility());
		assertEquals("Bob raised\nAnn raised again", text(again));

		again.removeNotice(bob, HAND);
		assertEquals("Ann raised again", text(again));
		assertEquals(View.VISIBLE, again.getView().getVisibility());

		again.showNotice(bob, HAND, "Bob raised", true);
		// A null person clears every RAISE_HAND line, Ann's and Bob's, so the text is empty and
		// the box is GONE.
		again.removeNotice(null, HAND);
		assertEquals("", text(again));
		assertEquals(View.GONE, again.getView().getVisibility());
	}

	@Test
	public void closedBoxReopensForAPopup() {
		Notification n = new Notification(activity, new NotificationList());
		n.showNotice(ann, HAND, "Ann raised", true);

		// Closing only hides the box; the list still holds Ann's notice, and the next showNotice
		// makes the box visible again.
		n.getView().findViewById(R.id.btnNoticeClose).performClick();
		assertEquals(View.GONE, n.getView().getVisibility());

		n.showNotice(bob, HAND, "Bob raised", true);
		assertEquals(View.VISIBLE, n.getView().getVisibility());
	}
}
