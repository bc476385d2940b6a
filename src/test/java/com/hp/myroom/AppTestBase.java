/*
 * Sets up each Robolectric test with the stubs Service reset and the App object, and gives helpers
 * that drive the main and room screens by view id. The screen helpers reuse the MainActivity in
 * main when one is open and otherwise open a new one; a test that wants a fresh main screen sets
 * main to null. Waiting always runs the paused main looper, so work posted by network threads gets
 * done between checks. exitStatus lets a test call code that ends the process and still check the
 * exit status.
 */
package com.hp.myroom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.service.Service;

/**
 * The base of the job tests: the app (App, MainActivity, RoomActivity) under Robolectric against the
 * remote service stand-in, which starts once and is reset before each test. Network threads post to
 * the paused main looper, so waiting idles it, moving its clock along with real time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    /** Accounts, rooms and keys of stubs/service.txt. */
    static final String ANN = "ann@example.com", ANN_PASSWORD = "ann-secret", BEN = "ben@example.com";
    static final long ANN_ID = 101, ANNS_ROOM = 1001, BENS_LAB = 1002, CYS_CORNER = 1003;
    static final String ANNS_KEY = "12345", CYS_KEY = "13579";

    /**
     * JUnit makes a new instance for each test, so main and room start null in each test.
     */
    protected Service service;
    protected App app;
    protected ActivityController<MainActivity> main;
    protected ActivityController<RoomActivity> room;

    @Before
    public void startService() throws Exception
    {
        service = Service.start();
        // Clears whatever earlier tests left in the service.
        service.reset();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopApp()
    {
        // The Vroom may be null; otherwise the test's Vroom is terminated after each test.
        if (app.getVroom() != null)
            app.getVroom().terminate();
    }

    protected MainActivity openMain()
    {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    protected void waitFor(String what, BooleanSupplier condition)
    {
        long start = System.currentTimeMillis(), now = start;
        // Each pass runs 20 ms of looper time, checks the condition, then sleeps 20 ms of real
        // time. The 20 s limit is real time, so a condition met on the third pass returns after
        // about two sleeps, roughly 40 ms.
        while (now - start < 20000)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            sleep(20);
            now = System.currentTimeMillis();
        }
        fail("no " + what);
    }

    protected static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    protected static void type(Activity a, int id, String text)
    {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id)
    {
        a.findViewById(id).performClick();
    }

    /** The activity that a has started, once it has. */
    protected Intent started(Activity a)
    {
        Intent[] i = new Intent[1];
        // The one-slot array carries the result out of the lambda. Each getNextStartedActivity
        // call takes an intent off the queue, so a second call gets the next one.
        waitFor("started activity", () -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Enters a room by name and key from the main screen and opens the room screen. */
    protected RoomActivity enterByKey(String name, String key)
    {
        MainActivity a = main != null ? main.get() : openMain();
        type(a, R.id.editName, name);
        type(a, R.id.editKey, key);
        click(a, R.id.btnEnterRoom);
        return openRoom(started(a));
    }

    protected RoomActivity openRoom(Intent intent)
    {
        room = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        // Runs what setup posted to the main looper before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return room.get();
    }

    /** Signs Ann in from the main screen and waits for her room list. */
    protected MainActivity signIn()
    {
        MainActivity a = main != null ? main.get() : openMain();
        type(a, R.id.editEmail, ANN);
        type(a, R.id.editPassword, ANN_PASSWORD);
        click(a, R.id.btnSignin);
        ListView rooms = a.findViewById(R.id.lvRoomList);
        waitFor("the room list", () -> rooms.getAdapter().getCount() > 0);
        return a;
    }

    protected static boolean shown(View v)
    {
        // Checks only this view's own visibility, unlike isShown, which also looks at the view's
        // ancestors.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    protected static AlertDialog latestAlert()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog d)
    {
        return shadowOf(d).getMessage().toString();
    }

    /** Runs r, which ends the process, and returns the status it ends it with. */
    protected static int exitStatus(Runnable r)
    {
        Integer[] status = new Integer[1];
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission except exit: checkExit records the code and throws,
        // so the JVM keeps running.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission p)
            {
            }

            @Override
            public void checkExit(int code)
            {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try
        {
            r.run();
            // The exit may come from a task posted to the main looper, so the looper is run inside
            // the trap.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e)
        {
            // the exit, trapped
        } finally
        {
            // Restored in finally, even when r throws something else.
            System.setSecurityManager(before);
        }
        assertNotNull("no exit", status[0]);
        return status[0];
    }
}
