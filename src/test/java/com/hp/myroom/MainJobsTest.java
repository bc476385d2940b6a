/*
 * Drives the app through the stubs Service. Each test opens screens with the base helpers, acts on
 * views by id, and waits until the screen changes or a Participant joined through the service sees
 * the app's user. The last two tests run a ClientSocket on its own and record what it hands on in
 * Received. One runs against a local server socket that writes message bytes in chosen pieces, and
 * the other against the service's own port.
 */
package com.hp.myroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hp.myroom.preferences.EditPrefsActivity;
import com.hp.myroom.preferences.UserPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import stubs.service.Participant;
import stubs.service.Service;
import stubs.service.ServiceTrust;

/** The start, the main screen's jobs and the room screen's quick key, against the remote service stand-in. */
public class MainJobsTest extends AppTestBase
{
    @Test
    public void startsAndShowsTheSignInScreen()
    {
        // The App is Robolectric's application and has a Vroom before any screen opens.
        assertSame(app, App.getApp());
        assertNotNull(app.getVroom());
        MainActivity a = openMain();
        for (int id : new int[] { R.id.editEmail, R.id.editPassword, R.id.btnSignin, R.id.editName, R.id.editKey, R.id.btnEnterRoom })
            assertTrue(a.findViewById(id).isShown());
        // The signed-in part stays hidden until a sign-in succeeds.
        assertFalse(shown(a.findViewById(R.id.signedInView)));
    }

    @Test
    public void entersARoomByNameAndKey()
    {
        // Ben joins first so that his Participant can report Zed's arrival; people() is checked by
        // value, which is the display name.
        Participant ben = service.join(ANNS_ROOM, BEN);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        waitFor("Zed in the room", () -> ben.people().containsValue("Zed"));
        // getUser(ben.id()) turns non-null once the app has learned of Ben.
        waitFor("Ben on the room screen", () -> app.getVroom().getUser(ben.id()) != null);
        assertTrue(r.getTitle().toString().startsWith("Ann's Room"));
    }

    @Test
    public void refusesAnEmptyNameOrKeyAndShowsTheServersErrors()
    {
        MainActivity a = openMain();
        // Empty fields are refused with a toast, which is read right after the click without
        // waiting.
        type(a, R.id.editName, "");
        type(a, R.id.editKey, ANNS_KEY);
        click(a, R.id.btnEnterRoom);
        assertEquals(a.getString(R.string.specifyName), ShadowToast.getTextOfLatestToast());
        type(a, R.id.editName, "Zed");
        type(a, R.id.editKey, "");
        click(a, R.id.btnEnterRoom);
        assertEquals(a.getString(R.string.specifyKey), ShadowToast.getTextOfLatestToast());

        // A key absent from the service's data brings up the server's ERR_KEY_INVALID dialog,
        // which is closed with its positive button.
        type(a, R.id.editKey, "99999");
        click(a, R.id.btnEnterRoom);
        waitFor("the error dialog", () -> latestAlert() != null);
        assertEquals(a.getString(R.string.ERR_KEY_INVALID), message(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Two people join Cy's Corner first; entering it with Cy's key then brings up the
        // room-full message.
        service.join(CYS_CORNER, "Dee");
        service.join(CYS_CORNER, "Eve");
        type(a, R.id.editKey, CYS_KEY);
        click(a, R.id.btnEnterRoom);
        waitFor("the room-full dialog", () -> message(latestAlert()).equals(a.getString(R.string.ERR_ROOM_AT_MAX_USERS)));
        // No no-network box may show alongside it: the refusal must come as a server error, not as
        // a lost link.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing() && message((AlertDialog) d).equals(a.getString(R.string.noNetworkRetry)));
    }

    @Test
    public void signsInAndListsTheRoomsSortedWithOwnerMarkers()
    {
        MainActivity a = openMain();
        ((android.widget.CheckBox) a.findViewById(R.id.chkRememberPass)).setChecked(true);
        signIn();
        assertTrue(shown(a.findViewById(R.id.signedInView)));
        ListView rooms = a.findViewById(R.id.lvRoomList);
        // Ann has two rooms. Her own comes first, named alone with a cyan marker; Ben's offered
        // room follows, with its owner in parentheses and a yellow marker.
        assertEquals(2, rooms.getAdapter().getCount());
        View owned = rooms.getAdapter().getView(0, null, rooms), offered = rooms.getAdapter().getView(1, null, rooms);
        assertEquals("Ann's Room", ((TextView) owned.findViewById(R.id.rl_txtRoomName)).getText().toString());
        assertEquals("Ben's Lab (Ben Baker)", ((TextView) offered.findViewById(R.id.rl_txtRoomName)).getText().toString());
        assertEquals(Color.CYAN, ((ColorDrawable) owned.findViewById(R.id.rl_imgOwnerType).getBackground()).getColor());
        assertEquals(Color.YELLOW, ((ColorDrawable) offered.findViewById(R.id.rl_imgOwnerType).getBackground()).getColor());
        assertEquals(ANN_PASSWORD, new UserPrefs(a).getUserPassword());
        assertFalse(a.getSharedPreferences(a.getPackageName() + "_preferences", 0).getAll().containsValue(ANN_PASSWORD));
    }

    @Test
    public void refusesEmptySignInFieldsAndAWrongPassword()
    {
        MainActivity a = openMain();
        // Email is checked before password, so the empty form gives the email toast first.
        click(a, R.id.btnSignin);
        assertEquals(a.getString(R.string.specifyEmail), ShadowToast.getTextOfLatestToast());
        type(a, R.id.editEmail, ANN);
        click(a, R.id.btnSignin);
        assertEquals(a.getString(R.string.specifyPassword), ShadowToast.getTextOfLatestToast());
        type(a, R.id.editPassword, "wrong");
        click(a, R.id.btnSignin);
        waitFor("the error dialog", () -> latestAlert() != null);
        assertEquals(a.getString(R.string.ERR_WRONG_PASSWORD), message(latestAlert()));
    }

    @Test
    public void entersASignedInRoomByKeyAndFromTheList()
    {
        Participant ben = service.join(BENS_LAB, BEN), cy = service.join(ANNS_ROOM, "cy@example.com");
        MainActivity a = signIn();
        // 24680 is the key of Ben's Lab, which the test expects Ann to enter.
        type(a, R.id.editSignedInKey, "24680");
        click(a, R.id.btnSignedInKey);
        assertEquals(RoomActivity.class.getName(), started(a).getComponent().getClassName());
        waitFor("Ann in Ben's lab", () -> ben.people().containsValue("Ann Archer"));

        ListView rooms = a.findViewById(R.id.lvRoomList);
        // Position 0 is Ann's own room, first in the sorted list.
        rooms.performItemClick(null, 0, 0);
        assertEquals(RoomActivity.class.getName(), started(a).getComponent().getClassName());
        waitFor("Ann in her room", () -> cy.people().containsValue("Ann Archer"));
    }

    @Test
    public void cancelsAPendingEntry()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        MainActivity a = openMain();
        type(a, R.id.editName, "Zed");
        type(a, R.id.editKey, ANNS_KEY);
        click(a, R.id.btnEnterRoom);
        Button enter = a.findViewById(R.id.btnEnterRoom);
        // While an entry is pending, the enter button reads cancel; a second click restores it.
        assertEquals(a.getString(R.string.cancel), enter.getText().toString());
        enter.performClick();
        assertEquals(a.getString(R.string.enterRoom), enter.getText().toString());
        // After 1.5 s of real time, the cancelled entry must have opened no room screen and left
        // Zed out of the room.
        long end = System.currentTimeMillis() + 1500;
        waitFor("a second", () -> System.currentTimeMillis() > end);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(ben.people().containsValue("Zed"));
    }

    @Test
    public void reconnectsToTheRoomInReconnectMode()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        enterByKey("Zed", ANNS_KEY);
        waitFor("Zed in the room", () -> ben.people().containsValue("Zed"));
        Vroom v = app.getVroom();
        // After these two calls, the service must see Zed leave before the main screen is cycled.
        v.cleanForReconnect(false);
        v.turnOnReconnectMode(true);
        waitFor("Zed out of the room", () -> !ben.people().containsValue("Zed"));
        // Bringing the main screen back to resumed must be followed by the toast for attempt 1 and
        // by Zed being in the room again.
        main.pause().stop().restart().start().resume();
        waitFor("the reconnect toast", () -> String.format(main.get().getString(R.string.reconnectTry), 1).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("Zed back in the room", () -> ben.people().containsValue("Zed"));
    }

    @Test
    public void menuOpensPreferencesDocumentationAboutUploadsTheLogAndShutsDown()
    {
        MainActivity a = signIn();
        shadowOf(a).clickMenuItem(R.id.menuPrefs);
        assertEquals(EditPrefsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.menuDocumentation);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a).clickMenuItem(R.id.menuAbout);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.webEULA));

        // The log upload must add exactly one file to Service.UPLOADS.
        int before = uploads();
        shadowOf(a).clickMenuItem(R.id.menuUploadLog);
        waitFor("the upload toast", () -> a.getString(R.string.uploadLogSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, uploads());

        // Shutdown ends the process with status 0.
        assertEquals(0, exitStatus(() -> shadowOf(a).clickMenuItem(R.id.menuShutdown)));
    }

    private static int uploads()
    {
        // A missing directory lists as null, which counts as zero uploads.
        return Objects.requireNonNullElse(Service.UPLOADS.list(), new String[0]).length;
    }

    @Test
    public void selectsAnotherServer()
    {
        MainActivity a = openMain();
        shadowOf(a).clickMenuItem(R.id.menuAbout);
        // A long click on the About dialog's image opens the server chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.imgHP).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((RadioGroup) d.findViewById(R.id.rgServerIds)).check(2);
        assertEquals(0, exitStatus(() -> d.findViewById(R.id.btnOK).performClick()));
        assertEquals(ServerIdentifier.SERVERID_BETA, new UserPrefs(a).getServerIdentifier());
    }

    @Test
    public void answersAnInviteWithAPulledInEnter()
    {
        Participant cy = service.join(CYS_CORNER, "cy@example.com");
        MainActivity a = signIn();
        // The invite alone starts the room screen; Ann does not click anything.
        cy.invite(ANN_ID);
        assertEquals(RoomActivity.class.getName(), started(a).getComponent().getClassName());
        waitFor("Ann in Cy's corner", () -> cy.people().containsValue("Ann Archer"));
    }

    @Test
    public void endsWhenLoggedInElsewhere()
    {
        MainActivity a = signIn();
        // Once the service reports a log-on elsewhere, the OK of the message box ends the process
        // with status 1.
        service.logonElsewhere(ANN_ID);
        waitFor("the message box", () -> latestAlert() != null && message(latestAlert()).equals(a.getString(R.string.loggedElsewhere)));
        assertEquals(1, exitStatus(() -> latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
    }

    @Test
    public void createsAQuickKeyThatEntersTheRoom()
    {
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        // A PopupMenu supplies an empty Menu, so onCreateOptionsMenu can be called directly and
        // the item's visibility read.
        Menu menu = new PopupMenu(r, r.rootLayout).getMenu();
        r.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menuCreateKey).isVisible());
        shadowOf(r).clickMenuItem(R.id.menuCreateKey);
        AlertDialog d = latestAlert();
        TextView key = d.findViewById(R.id.txtQuickKey);
        // The key arrives from the service after the dialog is shown; after that, the email button
        // must be enabled.
        waitFor("the quick key", () -> key.getText().length() > 0);
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        Participant ben = service.join(ANNS_ROOM, BEN);
        // The first user's link is cleaned and main is dropped, so enterByKey opens a new main
        // screen for Yan with the new key.
        app.getVroom().cleanForReconnect(false);
        main = null;
        enterByKey("Yan", key.getText().toString());
        waitFor("Yan in the room", () -> ben.people().containsValue("Yan"));
    }

    @Test
    public void offersNoQuickKeyWhereTheRoomAllowsNone()
    {
        // The room entered with 24680 allows no quick key, so the menu item is hidden.
        RoomActivity r = enterByKey("Zed", "24680");
        Menu menu = new PopupMenu(r, r.rootLayout).getMenu();
        r.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menuCreateKey).isVisible());
    }

    @Test
    public void offersToReconnectWhenTheServiceDropsTheLink() throws Exception
    {
        MainActivity a = signIn();
        // Resetting the service drops the signed-in link. The positive button of the no-network
        // box then starts reconnecting, shown by the toast for attempt 1.
        service.reset();
        waitFor("the no-network box", () -> latestAlert() != null && latestAlert().isShowing()
                && message(latestAlert()).equals(a.getString(R.string.noNetworkRetry)));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the reconnect toast", () -> String.format(a.getString(R.string.reconnectTry), 1).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What a ClientSocket hands on: the thread messages' codes and the opcodes of the network messages. */
    private static final class Received implements MessageReceiver
    {
        /**
         * Synchronized lists, because the socket thread adds entries while the test thread reads
         * them.
         */
        final List<Integer> whats = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> opcodes = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void sendThreadMesssage(Message m)
        {
            whats.add(m.what);
            if (m.what == ClientSocket.TMSG_QOBJMSG)
                opcodes.add(((QObjMsg) m.obj).opcode);
        }

        @Override
        public void postThreadMessage(Message m, int delay_millis)
        {
            // The delay is ignored; the message is recorded at once.
            sendThreadMesssage(m);
        }
    }

    private static ClientSocket link(Received r, String host, int port)
    {
        // Here a ClientSocket runs as a Runnable on its own thread, with no Vroom behind it.
        ClientSocket link = new ClientSocket();
        link.setMessageReceiver(r);
        link.setTarget(host, port);
        return link;
    }

    private static byte[] message(int opcode) throws Exception
    {
        QObjMsg m = new QObjMsg(opcode);
        m.addUint64(ANN_ID);
        m.finishMsg();
        // Only the first size bytes are taken, since data() may be longer.
        return Arrays.copyOf(m.data(), m.size());
    }

    @Test
    public void readsEveryMessageHoweverTheServerSplitsTheStream() throws Exception
    {
        try (ServerSocket server = ServiceTrust.serverContext().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Received r = new Received();
            ClientSocket link = link(r, "localhost", server.getLocalPort());
            new Thread(link).start();
            try (Socket s = server.accept())
            {
                OutputStream out = s.getOutputStream();
                // Each message carries one uint64; the opcodes only tell the three apart, in
                // order.
                byte[] first = message(31025), second = message(3333), third = message(1183);
                // The first two go out in one write, so one read can hold both.
                byte[] both = Arrays.copyOf(first, first.length + second.length);
                System.arraycopy(second, 0, both, first.length, second.length);
                out.write(both);
                out.flush();
                // a header in two pieces
                out.write(third, 0, 3);
                out.flush();
                // The 300 ms pause leaves the reader holding three header bytes until the rest
                // arrives.
                sleep(300);
                out.write(third, 3, third.length - 3);
                out.flush();
                waitFor("three messages", () -> r.opcodes.size() >= 3);
                // The opcodes must arrive complete and in the order they were sent.
                assertEquals(List.of(31025, 3333, 1183), r.opcodes);
            } finally
            {
                // Terminated in finally, so the socket thread stops even when an assertion fails.
                link.terminate();
            }
        }
    }

    @Test
    public void refusesAServerWhoseCertificateNamesAnotherHost() throws Exception
    {
        Received r = new Received();
        // the stand-in's certificate names its servers, not their address
        Thread t = new Thread(link(r, InetAddress.getLoopbackAddress().getHostAddress(), Service.PORT));
        // The thread must end within 5 s and hand on only TMSG_LOST_CONNECTION, with no message.
        t.start();
        t.join(5000);
        assertFalse(t.isAlive());
        assertEquals(List.of(ClientSocket.TMSG_LOST_CONNECTION), r.whats);
    }
}
