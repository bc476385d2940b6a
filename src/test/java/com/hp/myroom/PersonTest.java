/*
 * Checks Person.updateLaser: each person keeps one Laser object that every valid update moves and
 * retypes. A type index past the end of LaserType's values returns null and leaves the laser as it
 * was.
 */
package com.hp.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersonTest {

	private Person ann = new Person(11, "Ann", "ann@example.org", (byte) 1, (byte) 0);

	@Test
	public void laserUpdatesMoveThePersonsOneLaserAndSkipUnknownTypes() {
		Person.Laser dot = ann.updateLaser(10, 20, LaserType.LT_Dot.ordinal(), 3, 7);
		Person.Laser arrow = ann.updateLaser(30, 40, LaserType.LT_Arrow.ordinal(), 3, 7);

		assertSame(dot, arrow);
		assertEquals(30, arrow.x);
		assertEquals(40, arrow.y);
		// The type field holds the LaserType ordinal, 2 for LT_Arrow, and an arrow carries no
		// text.
		assertEquals(2, arrow.type);
		assertNull(arrow.text);

		// LaserType.values().length is one past the last ordinal, so it is refused and x stays 30.
		assertNull(ann.updateLaser(50, 60, LaserType.values().length, 3, 7));
		assertEquals(30, arrow.x);
	}

	@Test
	public void pictureLaserCarriesTheNameAndProfileImage() {
		// A picture laser takes the profile image set here as its bitmap and the person's name as
		// its text.
		ann._profileImage = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

		Person.Laser laser = ann.updateLaser(5, 6, LaserType.LT_Picture.ordinal(), 3, 7);

		assertEquals(3, laser.type);
		assertEquals("Ann", laser.text);
		assertSame(ann._profileImage, laser.bitmap);
	}
}
