/*
 * Drives the preference screen from the main screen's menu, which starts EditPrefsActivity. The
 * test finds the preference fragment's list, taps rows to open each preference's dialog, and
 * accepts it. It sets the profile name, a numeric room key, the Blue style and a camera picture,
 * and checks that UserPrefs stores them. The result then goes back to the main screen, whose
 * fields, keyboard and background must follow, and the room screen entered from there must use the
 * same background. The helpers idle the main looper after every click so dialogs open and values
 * are stored before the next step.
 */
package com.hp.myroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.hp.myroom.preferences.EditPrefsActivity;
import com.hp.myroom.preferences.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** The preferences, opened from the main screen's menu, and what the screens then do with them. */
public class PrefsJobsTest extends AppTestBase
{
    @Test
    public void setsNameKeyboardStyleAndPictureThatTheScreensUse()
    {
        MainActivity a = openMain();
        shadowOf(a).clickMenuItem(R.id.menuPrefs);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The activity is built from the very intent the menu started, so its result can later be
        // handed back against that intent.
        Activity prefs = Robolectric.buildActivity(EditPrefsActivity.class, intent).setup().get();
        PreferenceFragment f = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = f.getView().findViewById(android.R.id.list);

        EditTextPreference name = (EditTextPreference) f.findPreference("ProfileName");
        open(list, name);
        name.getEditText().setText("Ann Archer");
        accept(name);
        // This row has no dialog to accept; the tap alone switches the room key to numbers, as the
        // number keyboard checked below shows.
        open(list, f.findPreference("IsNumericRoomKey"));
        ListPreference style = (ListPreference) f.findPreference("StyleID");
        open(list, style);
        // A list preference's dialog picks by position, so the index of the "Blue" value is looked
        // up and that row is clicked.
        int blue = style.findIndexOfValue("Blue");
        ((AlertDialog) style.getDialog()).getListView().performItemClick(null, blue, blue);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blue", new UserPrefs(a).getStyleIdentifier());
        // The settings screen takes the new style's background at once, before going back.
        assertBackground(R.drawable.bg_blue, f.getView());

        // Two cameras are registered, the back one at 0 and the front one at 1. The later check
        // that camera 1 was opened shows the picture dialog picks the front camera.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        DialogPreference picture = (DialogPreference) f.findPreference("ProfilePicture");
        open(list, picture);
        SurfaceView surface = picture.getDialog().findViewById(R.id.surfaceView);
        // The surface gets a width only after layout; the fake holder's callbacks are then run by
        // hand, and surfaceCreated is what opens the camera.
        waitFor("the camera's box laid out", () -> surface.getWidth() > 0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks())
            c.surfaceCreated(holder);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        View box = picture.getDialog().findViewById(R.id.layoutCamera);
        // Waits until the preview surface is resized to the width set on the camera box, then
        // takes the picture and accepts the dialog.
        waitFor("the preview sized", () -> surface.getWidth() == box.getLayoutParams().width);
        picture.getDialog().findViewById(R.id.btnCamera).performClick();
        accept(picture);
        assertNotNull(new UserPrefs(a).getProfilePicture());

        prefs.finish();
        // Hands the prefs activity's result code back to the main screen against the starting
        // intent, after which the main screen must show the new name, keyboard and style.
        shadowOf(a).receiveResult(intent, shadowOf(prefs).getResultCode(), null);
        assertEquals("Ann Archer", ((EditText) a.findViewById(R.id.editName)).getText().toString());
        // Only the class bits of the input type are compared, since variation and flag bits may be
        // set beside TYPE_CLASS_NUMBER.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) a.findViewById(R.id.editKey)).getInputType() & InputType.TYPE_MASK_CLASS);
        assertBackground(R.drawable.bg_blue, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        type(a, R.id.editKey, ANNS_KEY);
        click(a, R.id.btnEnterRoom);
        RoomActivity r = openRoom(started(a));
        assertBackground(R.drawable.bg_blue, ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Taps the preference's row on the settings screen. */
    private static void open(ListView list, Preference p)
    {
        // Clicks every row whose item is this very preference object, then idles the looper so its
        // dialog opens or its change is stored.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == p)
                list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void accept(DialogPreference p)
    {
        ((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertBackground(int drawable, View v)
    {
        // Compares constant states, because each getDrawable call makes a new object while
        // drawables from the same resource share one state.
        assertSame(v.getContext().getDrawable(drawable).getConstantState(), v.getBackground().getConstantState());
    }
}
