/*
 * Holds a participant's identity fields and one laser pointer object, which updateLaser creates on
 * first use and then refills.
 */
package com.hp.myroom;

import android.graphics.Bitmap;

/**
 * A participant of the room, as the room server lists it.
 */
public class Person {

	/**
	 * The laser pointer of one person. Each person has one, and updates change it in place, so the
	 * whiteboard can keep the object and just redraw it. x and y are in pixels of the shared image;
	 * type is the ordinal of a LaserType.
	 */
	public static class Laser {
		public int x;
		public int y;
		public int type;
		public String text;
		public Bitmap bitmap;
		public int streamId;
		public long streamOwner;
	}

	public long _userId;
	public String _name;
	public String _email;
	public byte _platform;
	public byte _meetingRole;
	public Bitmap _profileImage = null;

	private Laser _laser = null;

	public Person(long userId, String name, String email, byte platform, byte meetingRole) {
		_userId = userId;
		_name = name;
		_email = email;
		_platform = platform;
		_meetingRole = meetingRole;
	}

	/**
	 * Moves this person's laser pointer and returns it, or returns null for a type that is no
	 * LaserType. A picture laser carries the person's name and profile image.
	 */
	public Laser updateLaser(int x, int y, int type, int streamId, long streamOwner) {
		// With N LaserType values, only 0 to N-1 pass; for any other type nothing is created or
		// changed.
		if (type < 0 || type >= LaserType.values().length)
			return null;

		if (_laser == null)
			_laser = new Laser();

		_laser.x = x;
		_laser.y = y;
		_laser.type = type;
		_laser.streamId = streamId;
		_laser.streamOwner = streamOwner;
		// The name and image are copied at update time, so an image set later reaches the laser
		// only on its next update. Until an image is set, the bitmap is null.
		if (LaserType.values()[type] == LaserType.LT_Picture) {
			_laser.text = _name;
			_laser.bitmap = _profileImage;
		}
		else {
			// Cleared so that a switch away from a picture leaves no old name or image behind.
			_laser.text = null;
			_laser.bitmap = null;
		}
		return _laser;
	}
}
