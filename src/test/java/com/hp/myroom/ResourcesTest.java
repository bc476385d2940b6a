/*
 * Checks that every resource the app loads sits at the id R.java gives it. The test reflects over
 * every nested type of R and over that type's int fields, and looks each field up by name and by
 * id. Any field found either way must match on both id and name.
 */
package com.hp.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	/**
	 * The code uses R.java as given, so each resource of the apk must sit at R.java's id for its
	 * name (res/values/public.xml pins them), and no other resource may take an id R.java names.
	 */
	@Test
	public void apkResourcesHaveTheIdsOfRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				// Styleable's int fields are attribute indexes, not resource ids, so they are
				// skipped; int array fields fail the type test.
				if (f.getType() != int.class || type == R.styleable.class)
					continue;
				int id = f.getInt(null);
				// getIdentifier returns 0 when the name is absent, and the lookup by id throws
				// when the id is absent; either hit makes the field count.
				int apkId = res.getIdentifier(f.getName(), type.getSimpleName(), "com.hp.myroom");
				String apkName = null;
				try {
					apkName = res.getResourceEntryName(id);
				} catch (Resources.NotFoundException e) {
				}
				if (apkId != 0 || apkName != null) {
					assertEquals(type.getSimpleName() + "/" + f.getName(),
							Integer.toHexString(id) + " " + f.getName(), Integer.toHexString(apkId) + " " + apkName);
					found++;
				}
			}
		}
		// Requires more than 200 matched fields, so a run whose lookups found almost nothing
		// cannot pass.
		assertTrue(found > 200);
	}
}
