/*
 * Stores notices in the order they were added, each keyed by user id and type. Every method holds
 * the object's lock, so one thread can add while another reads the joined text.
 */
package com.hp.myroom;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The notices of the room, such as raised hands. Vroom keeps this list, so the notices outlive a
 * re-created RoomActivity; Notification shows them.
 */
public class NotificationList {

	public enum NotificationType {
		RAISE_HAND
	}

	private static class Notice {
		long userId;
		NotificationType type;
		String message;
	}

	private LinkedList<Notice> notices = new LinkedList<Notice>();

	/**
	 * A person has at most one notice of each type; a new one replaces the old text and goes last.
	 */
	public synchronized void add(Person person, NotificationType type, String message) {
		// Removing first keeps one notice per person and type: a second raised hand from the same
		// user drops the old notice and appends the new one at the end. person must not be null
		// here, because its _userId is read.
		remove(person, type);
		Notice n = new Notice();
		n.userId = person._userId;
		n.type = type;
		n.message = message;
		notices.add(n);
	}

	/**
	 * Removes the person's notice of this type; a null person removes every notice of the type.
	 */
	public synchronized void remove(Person person, NotificationType type) {
		// Iterator.remove deletes during the walk without a ConcurrentModificationException.
		for (Iterator<Notice> iter = notices.iterator(); iter.hasNext(); ) {
			Notice n = iter.next();
			if (n.type == type && (person == null || n.userId == person._userId)) {
				iter.remove();
			}
		}
	}

	/**
	 * The messages of all notices, one a line, oldest first; empty when there are none.
	 */
	public synchronized String getText() {
		StringBuilder sb = new StringBuilder();
		for (Notice n : notices) {
			// The newline goes only between messages: notices "a" and "b" give "a\nb".
			if (sb.length() > 0) sb.append('\n');
			sb.append(n.message);
		}
		return sb.toString();
	}

	public synchronized boolean isEmpty() {
		return notices.isEmpty();
	}

	public synchronized void clear() {
		notices.clear();
	}
}
