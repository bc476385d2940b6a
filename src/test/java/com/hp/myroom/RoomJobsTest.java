/*
 * Runs the room screen's features after entering a room by key from the main screen. Other
 * participants, such as Ben, join the same room through service and drive events at it. Each test
 * sets up the other side, enters as Zed, and then waits for the effect on RoomActivity's views, on
 * app.getVroom() state, or on what Ben received, rather than asserting at once. Views are found
 * through RoomActivity._allViews by ViewType. Drawing is checked by drawing a view onto a canvas
 * and reading the rectangles and ovals the canvas shadow recorded.
 */
package com.hp.myroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.hp.myroom.RoomActivity.ViewType;
import com.hp.myroom.util.Constants;
import com.hp.myroom.viewcamera.CameraPreview;
import com.hp.myroom.viewwhiteboard.WhiteboardViewInfo;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import stubs.service.Participant;
import stubs.service.ServiceTrust;

/** The room screen's jobs but the quick key, entered from the main screen, against the service stand-in. */
public class RoomJobsTest extends AppTestBase
{
    /**
     * Returns the content view of the ViewInfo for that type.
     */
    private static View view(RoomActivity r, ViewType type)
    {
        return info(r, type).getView();
    }

    /**
     * Scans _allViews for the first entry of that type, and fails the test, naming the type, when
     * there is none.
     */
    private static RoomActivity.ViewInfo info(RoomActivity r, ViewType type)
    {
        for (RoomActivity.ViewInfo vi : r._allViews)
            if (vi._viewType == type)
                return vi;
        throw new AssertionError(type);
    }

    private long me()
    {
        // Zed's own user id as the room client holds it, used to address him in Ben's calls.
        return app.getVroom().getUserId();
    }

    @Test
    public void listsThePeopleWithTheirPicturesAsTheyComeAndGo()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        ListView people = view(r, ViewType.PEOPLE).findViewById(R.id.lvPeoplePC);
        // Ben and Zed make two rows; the wait also covers Ben's profile image reaching Zed's
        // record of him.
        waitFor("Ben's picture", () -> people.getCount() == 2 && app.getVroom().getUser(ben.id())._profileImage != null);
        Participant cy = service.join(ANNS_ROOM, "Cy");
        // Each join and leave changes the count, 3 with Cy and 2 once he has gone.
        waitFor("Cy", () -> people.getCount() == 3);
        cy.leave();
        waitFor("Cy gone", () -> people.getCount() == 2);
        // Builds row 0 through the adapter to read the name and picture it shows; that row is
        // Ben's.
        View row = people.getAdapter().getView(0, null, people);
        assertEquals("Ben Baker", ((TextView) row.findViewById(R.id.pv_txtUsername)).getText().toString());
        Bitmap picture = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.pv_imgUser)).getDrawable()).getBitmap();
        assertEquals(48, picture.getWidth());
    }

    @Test
    public void chatsWithHistoryTypingAndClearing()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        // Said before Zed enters, so the one line Zed sees first comes from the chat history.
        ben.say("before you came");
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        View chat = view(r, ViewType.CHAT);
        ListView lines = chat.findViewById(R.id.list);
        waitFor("the history", () -> lines.getCount() == 1);
        type(r, R.id.chat_msg, "hello Ben");
        chat.findViewById(R.id.send_button).performClick();
        // Zed's own line is listed as a local echo, apart from its arrival at Ben's.
        waitFor("the local echo", () -> lines.getCount() == 2);
        waitFor("the line at Ben's", () -> ben.chat().contains("hello Ben"));
        ben.say("hi Zed");
        waitFor("Ben's line", () -> lines.getCount() == 3);
        ben.type();
        // Typing shows as a toast built from the userIsTyping string with the typist's name.
        waitFor("the typing toast", () -> r.getString(R.string.userIsTyping, "Ben Baker").equals(ShadowToast.getTextOfLatestToast()));
        ben.clearChat();
        waitFor("the chat cleared", () -> lines.getCount() == 0);
    }

    @Test
    public void asksAndListsQuestionsWithTheirAnswers()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        // Asked before Zed enters, so it arrives with the question list; its id is kept to answer
        // and delete it.
        UUID first = ben.ask("asked before");
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        View questions = view(r, ViewType.QUESTIONS);
        ExpandableListView list = questions.findViewById(R.id.exp_list);
        waitFor("the question list", () -> list.getExpandableListAdapter().getGroupCount() == 1);
        type(r, R.id.question_msg, "why?");
        questions.findViewById(R.id.send_button).performClick();
        // Sending adds no row at once; the list grows only when the question comes back from the
        // room.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        waitFor("the question back", () -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(2, ben.questions().size());
        ben.answer(first, "because");
        // Sums the children of both groups, so the check holds whichever row the first question
        // sits in.
        waitFor("the answer", () -> list.getExpandableListAdapter().getChildrenCount(0) + list.getExpandableListAdapter().getChildrenCount(1) == 1);
        ben.deleteQuestion(first);
        waitFor("one question less", () -> list.getExpandableListAdapter().getGroupCount() == 1);
        ben.deleteAllQuestions();
        waitFor("no questions", () -> list.getExpandableListAdapter().getGroupCount() == 0);
    }

    @Test
    public void raisesAndLowersHands()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        waitFor("Zed in the room", () -> app.getVroom().getCurrentUser() != null);
        TextView notice = r.findViewById(R.id.tvNotice);
        // The same menu item raises Zed's hand and, clicked again, lowers it; his own raise also
        // shows in the notice box.
        shadowOf(r).clickMenuItem(R.id.handUpBtn);
        waitFor("Zed's hand at Ben's", () -> ben.hands().contains(me()));
        assertTrue(notice.getText().toString().contains(r.getString(R.string.userRaisedHand, "Zed")));
        shadowOf(r).clickMenuItem(R.id.handUpBtn);
        waitFor("Zed's hand down", () -> ben.hands().isEmpty());
        ben.raiseHand();
        waitFor("Ben's hand", () -> notice.getText().toString().contains(r.getString(R.string.userRaisedHand, "Ben Baker")));
        assertTrue(shown(notice));
        ben.allHandsDown();
        // All hands down clears every notice line, leaving empty text.
        waitFor("all hands down", () -> notice.getText().length() == 0);
    }

    @Test
    public void showsAnotherParticipantsVideo()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        waitFor("Ben in the room", () -> app.getVroom().getUser(ben.id()) != null);
        ben.startVideo(64, 48);
        int[] green = new int[64 * 48];
        // Fills a 64 by 48 frame with one colour; the check below tests ranges of the middle
        // pixel's channels rather than an exact value.
        Arrays.fill(green, 0xFF00C000);
        ben.videoFrame(green);
        View video = view(r, ViewType.VIDEO);
        // A one-element array lets the lambda hand out the view it found.
        ImageView[] shown = new ImageView[1];
        waitFor("Ben's picture", () -> (shown[0] = video.findViewById(R.id.iv_imgUser)) != null
                && shown[0].getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown[0].getDrawable()).getBitmap().getWidth() == 64);
        int pixel = ((BitmapDrawable) shown[0].getDrawable()).getBitmap().getPixel(32, 24);
        // The shifts take the green byte (bits 8 to 15) and the red byte (bits 16 to 23) of the
        // ARGB pixel; green must be above 0xA0 and red below 0x40.
        assertTrue(Integer.toHexString(pixel), (pixel >> 8 & 0xFF) > 0xA0 && (pixel >> 16 & 0xFF) < 0x40);
        ben.stopVideo();
        // Stopping removes Ben's picture view from the video panel, a restart brings it back, and
        // pausing removes it again.
        waitFor("the video gone", () -> video.findViewById(R.id.iv_imgUser) == null);
        ben.startVideo(64, 48);
        ben.videoFrame(green);
        waitFor("Ben's picture again", () -> video.findViewById(R.id.iv_imgUser) != null);
        ben.pauseVideo();
        waitFor("the video paused", () -> video.findViewById(R.id.iv_imgUser) == null);
    }

    @Test
    public void exitsTheRoomAfterConfirming()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        waitFor("Zed in the room", () -> ben.people().containsValue("Zed"));
        // Back only asks to confirm; the positive button then finishes the screen, and Ben sees
        // Zed leave.
        r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(r.getString(R.string.exit_room_confirm), message(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the room screen closed", r::isFinishing);
        waitFor("Zed gone", () -> !ben.people().containsValue("Zed"));
    }

    @Test
    public void goesBackToTheMainScreenWhenEjected()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        waitFor("Zed in the room", () -> ben.people().containsValue("Zed"));
        ben.eject(me());
        waitFor("the room screen closed", r::isFinishing);
        // Ejection finishes with RESCODE_EJECTED and a message that names Ben, who ejected him.
        assertEquals(Constants.RESCODE_EJECTED, shadowOf(r).getResultCode());
        assertTrue(shadowOf(r).getResultIntent().getStringExtra(Constants.INTENTEXTRA_MSG).contains("Ben Baker"));
        waitFor("Zed gone", () -> !ben.people().containsValue("Zed"));
    }

    @Test
    public void reentersTheRoomItIsMovedTo()
    {
        Participant ben = service.join(ANNS_ROOM, BEN), cy = service.join(BENS_LAB, "Cy");
        enterByKey("Zed", ANNS_KEY);
        waitFor("Zed in the room", () -> ben.people().containsValue("Zed"));
        // Moving Zed makes the client enter BENS_LAB: Cy sees him there, Ben no longer does, and
        // the room record holds the new id.
        ben.move(me(), BENS_LAB);
        waitFor("Zed in Ben's lab", () -> cy.people().containsValue("Zed"));
        assertFalse(ben.people().containsValue("Zed"));
        assertEquals(BENS_LAB, app.getVroom().getRoomRecord().getRoomId());
    }

    @Test
    public void retitlesTheRoomWhenItsNameOrEventChanges()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        waitFor("Zed in the room", () -> ben.people().containsValue("Zed"));
        ben.renameRoom("Ann's Hall");
        // The title starts with the room's name, and with the event's name once one is set.
        waitFor("the new name", () -> r.getTitle().toString().startsWith("Ann's Hall"));
        ben.eventName("Open Day");
        waitFor("the event name", () -> r.getTitle().toString().startsWith("Open Day"));
    }

    @Test
    public void leavesTheRoomWhenTheConnectionIsLost() throws Exception
    {
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        // Resetting the service ends Zed's session, so the room screen closes and the client turns
        // reconnect mode on.
        service.reset();
        waitFor("the room screen closed", r::isFinishing);
        assertTrue(app.getVroom().isReconnectModeOn());
    }

    /** Draws the view and returns what was drawn. */
    private static ShadowLegacyCanvas drawn(View v)
    {
        // Takes at least 1 by 1 pixels, so a view not yet laid out still gets a bitmap; the result
        // is read from the canvas shadow, not from the pixels.
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        v.draw(c);
        return Shadow.extract(c);
    }

    private static List<Integer> rectColours(View v)
    {
        ShadowLegacyCanvas c = drawn(v);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < c.getRectPaintHistoryCount(); i++)
            colours.add(c.getDrawnRect(i).paint.getColor() & 0xFFFFFF);
        return colours;
    }

    @Test
    public void showsTheSharedContentItsAnnotationsNotesAndLasers() throws Exception
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        // Ben shares a picture and draws a red filled square before Zed enters.
        ben.shareImage("picture", Files.readAllBytes(new File(ServiceTrust.DIR, "ann.png").toPath()));
        // one annotation comes with the content's subitems, the other one as it is drawn
        UUID red = ben.annotate(WhiteboardViewInfo.AT_SQUARE_FILLED, 0xFF0000, null, 100, 100, 600, 600);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        ((ViewGroup) info(r, ViewType.WHITEBOARD).getIcon()).getChildAt(0).performClick();
        ViewGroup board = (ViewGroup) view(r, ViewType.WHITEBOARD);
        ImageView image = (ImageView) board.getChildAt(0);
        WebView web = (WebView) board.getChildAt(1);
        // Waits for the picture from ann.png to be shown, 48 pixels wide.
        waitFor("the shared picture", () -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48);

        UUID green = ben.annotate(WhiteboardViewInfo.AT_SQUARE_FILLED, 0x00FF00, null, 400, 400, 900, 900);
        // Rectangles are listed bottom to top, so red, drawn first, lies under green.
        waitFor("two annotations", () -> rectColours(image).equals(List.of(0xFF0000, 0x00FF00)));
        // Putting green below red turns the drawing order round, to green then red.
        ben.zOrder(green, red);
        waitFor("the z-order", () -> rectColours(image).equals(List.of(0x00FF00, 0xFF0000)));
        ben.changeAnnotation(red, WhiteboardViewInfo.AT_SQUARE_FILLED, 0x0000FF, null, 100, 100, 600, 600);
        waitFor("the change", () -> rectColours(image).equals(List.of(0x00FF00, 0x0000FF)));
        ben.deleteAnnotation(green);
        waitFor("the delete", () -> rectColours(image).equals(List.of(0x0000FF)));
        ben.clearAnnotations();
        waitFor("no annotations", () -> rectColours(image).isEmpty());

        ben.laser(10, 10, LaserType.LT_Dot.ordinal());
        // A dot laser adds one oval over the image.
        waitFor("the laser", () -> drawn(image).getOvalPaintHistoryCount() == 1);

        ben.shareNotes("notes", "<p>Agenda</p>");
        // Notes load into the WebView as HTML data; the check reads the last loadDataWithBaseURL
        // call.
        waitFor("the notes", () -> shown(web) && shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Agenda"));
        ben.notes("<p>Minutes</p>");
        waitFor("the new notes", () -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Minutes"));

        ben.shareWhiteboard("page");
        // A whiteboard page shows on the image view again, 1024 pixels wide.
        waitFor("the whiteboard page", () -> shown(image) && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 1024);
    }

    @Test
    public void marksTheAudioRouteInTheMenu()
    {
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        // A PopupMenu supplies a real menu for the activity to fill and then prepare after each
        // click.
        Menu menu = new PopupMenu(r, r.rootLayout).getMenu();
        r.onCreateOptionsMenu(menu);
        for (int id : new int[] {R.id.menuAudioEarphone, R.id.menuAudioSpeaker})
        {
            shadowOf(r).clickMenuItem(id);
            r.onPrepareOptionsMenu(menu);
            // The chosen route's title ends with "(*)"; after the speaker is picked, the earphone
            // item has lost the mark.
            assertTrue(menu.findItem(id).getTitle().toString().endsWith("(*)"));
        }
        assertFalse(menu.findItem(R.id.menuAudioEarphone).getTitle().toString().endsWith("(*)"));
    }

    @Test
    public void putsSpokenTextIntoTheChatLine()
    {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "speech";
        recognizer.serviceInfo.name = "Recognizer";
        // Registers a service for RecognitionService.SERVICE_INTERFACE, so the package manager
        // reports a speech recognizer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        View chat = view(r, ViewType.CHAT);
        chat.findViewById(R.id.imgBtnMic).performClick();
        Intent asked = shadowOf(r).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("hello there")));
        // Answers the mic button's speech request with one phrase, which must fill the chat line.
        shadowOf(r).receiveResult(asked, Activity.RESULT_OK, said);
        assertEquals("hello there", ((TextView) chat.findViewById(R.id.chat_msg)).getText().toString());
    }

    @Test
    public void switchesViewsBlinksHiddenOnesAndKeepsTheViewOnRecreation()
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        ((ViewGroup) info(r, ViewType.QUESTIONS).getIcon()).getChildAt(0).performClick();
        assertTrue(shown(view(r, ViewType.QUESTIONS)));
        assertFalse(shown(view(r, ViewType.PEOPLE)));
        ben.say("look here");
        waitFor("the chat icon blinking", () -> info(r, ViewType.CHAT).isBlinking());
        // Recreation must keep both the view shown and the blinking state.
        room.recreate();
        RoomActivity again = room.get();
        assertTrue(shown(view(again, ViewType.QUESTIONS)));
        assertTrue(info(again, ViewType.CHAT).isBlinking());
    }

    /** The camera preview on the room screen, its surface made ready as the phone does. */
    private static SurfaceView cameraSurface(RoomActivity r)
    {
        for (int i = 0; i < r.rootLayout.getChildCount(); i++)
            if (r.rootLayout.getChildAt(i) instanceof CameraPreview)
            {
                // The preview's first child is the SurfaceView holding the camera; its callbacks
                // are run by hand on the fake holder.
                SurfaceView surface = (SurfaceView) ((ViewGroup) r.rootLayout.getChildAt(i)).getChildAt(0);
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback c : holder.getCallbacks())
                    c.surfaceCreated(holder);
                return surface;
            }
        throw new AssertionError("no camera preview");
    }

    private static void cameraFrame(SurfaceView surface)
    {
        // An NV21 frame is 640 by 480 luma bytes plus half as many chroma bytes, 460800 in all;
        // 0x80 throughout gives a flat grey.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0x80);
        // Takes the camera from the surface's mCamera field and feeds the frame to its preview
        // callback.
        Camera camera = ReflectionHelpers.getField(surface, "mCamera");
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    @Test
    public void sendsCameraVideoAndHonoursKeyFrameRequests()
    {
        Camera.CameraInfo front = new Camera.CameraInfo(), back = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Front at 0 and back at 1, so switching cameras must open a different id.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        Participant ben = service.join(ANNS_ROOM, BEN);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        waitFor("Zed in the room", () -> ben.people().containsValue("Zed"));
        shadowOf(r).clickMenuItem(R.id.videoBtn);
        SurfaceView surface = cameraSurface(r);
        waitFor("Zed's stream at Ben's", () -> ben.streaming().contains(me()));
        cameraFrame(surface);
        waitFor("Zed's picture at Ben's", () -> ben.pictures().size() == 1);

        // Ben asks for a key frame on Zed's stream numbered by app.getVroom().nextStreamId.
        ben.requestKeyFrame(me(), app.getVroom().nextStreamId);
        Object video = ReflectionHelpers.getField(surface, "mVideo");
        // The request shows as the forceKeyFrame flag on the surface's mVideo object, read by
        // reflection.
        waitFor("the key-frame request", () -> ReflectionHelpers.<Boolean>getField(video, "forceKeyFrame"));

        int camera = ShadowCamera.getLastOpenedCameraId();
        shadowOf(r).clickMenuItem(R.id.switchCameraBtn);
        cameraFrame(cameraSurface(r));
        // Switching opens the other camera, and its first frame gives Ben a second picture.
        assertNotEquals(camera, ShadowCamera.getLastOpenedCameraId());
        waitFor("a picture from the other camera", () -> ben.pictures().size() == 2);

        shadowOf(r).clickMenuItem(R.id.videoBtn);
        // The video button turns the stream off again, so Ben has no streams left.
        waitFor("Zed's stream stopped", () -> ben.streaming().isEmpty());
    }

    @Test
    public void sendsTheMicrophoneAndPlaysOthersAudio()
    {
        // The microphone returns a 440 Hz sine of amplitude 8000 at 16000 samples a second. t
        // carries the phase across reads, and each read calls sleep(20) before returning the full
        // size.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            private int t;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking)
            {
                // Stops before a trailing odd byte; putShort at index i writes without moving the
                // buffer's position.
                for (int i = 0; i + 1 < sizeInBytes; i += 2)
                    buffer.putShort(i, (short) (8000 * Math.sin(t++ * 2 * Math.PI * 440 / 16000)));
                sleep(20);
                return sizeInBytes;
            }
        });
        int[] played = new int[1];
        // Counts non-zero bytes handed to any AudioTrack as proof that audio was played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data)
                played[0] += b != 0 ? 1 : 0;
        });
        Participant ben = service.join(ANNS_ROOM, BEN);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        waitFor("Zed in the room", () -> ben.people().containsValue("Zed"));
        shadowOf(r).clickMenuItem(R.id.micBtn);
        // Ben must get more than 16000 of Zed's audio, and the mic meter must read above zero,
        // before the mic goes off.
        waitFor("Zed's voice at Ben's", () -> ben.audio().length > 16000);
        assertTrue(r.getAudioMicVolume() > 0);
        shadowOf(r).clickMenuItem(R.id.micBtn);

        short[] tone = new short[16000];
        for (int i = 0; i < tone.length; i++)
            tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
        ben.sendAudio(tone);
        waitFor("Ben's voice played", () -> played[0] > 1000);
        shadowOf(r).clickMenuItem(R.id.speakerBtn);
        // One click on speakerBtn leaves the speaker off.
        assertFalse(app.getVroom().isSpeakerOn());
    }

    @Test
    public void mixesTwoLoudVoicesWithoutWrapping()
    {
        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        Participant ben = service.join(ANNS_ROOM, BEN), cy = service.join(ANNS_ROOM, "Cy");
        enterByKey("Zed", ANNS_KEY);
        waitFor("Zed in the room", () -> ben.people().containsValue("Zed"));
        // 200 Hz: four whole waves a frame, so the two voices are in step however their frames meet
        short[] tone = new short[16000];
        for (int i = 0; i < tone.length; i++)
            tone[i] = (short) (25000 * Math.sin(i * 2 * Math.PI * 200 / 16000));
        ben.sendAudio(tone);
        cy.sendAudio(tone);
        waitFor("both voices played", () -> played.size() > 40);
        int previous = 0, jump = 0;
        for (byte[] data : new ArrayList<>(played))
            for (int i = 0; i + 1 < data.length; i += 2)
            {
                // Rebuilds each sample from a byte pair with the high byte first, and keeps the
                // largest step between consecutive samples across all buffers.
                int sample = (short) (data[i] << 8 | data[i + 1] & 0xFF);
                jump = Math.max(jump, Math.abs(sample - previous));
                previous = sample;
            }
        // a sum that wraps jumps by about the whole range
        assertTrue("a jump of " + jump, jump < 32768);
    }

    /** The timer threads (the mic meter polls on one) running now that were not running before. */
    private static long timersSince(Set<Thread> before)
    {
        // java.util.Timer names its threads "Timer-" followed by a number; threads in the snapshot
        // are left out.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).count();
    }

    @Test
    public void stopsTheMicMeterWithTheMicAndTheRoom()
    {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        // The menu exists before the mic is turned on.
        r.onCreateOptionsMenu(new PopupMenu(r, r.rootLayout).getMenu());
        shadowOf(r).clickMenuItem(R.id.micBtn);
        // Turning the mic on starts exactly one timer thread.
        assertEquals(1, timersSince(before));
        // the menu made again while the mic is on, then the mic off
        r.onCreateOptionsMenu(new PopupMenu(r, r.rootLayout).getMenu());
        shadowOf(r).clickMenuItem(R.id.micBtn);
        waitFor("the meter stopped", () -> timersSince(before) == 0);
        // With the mic on again, the room screen is torn down, and its timer must end too.
        shadowOf(r).clickMenuItem(R.id.micBtn);
        room.pause().stop().destroy();
        waitFor("the meter stopped with the room", () -> timersSince(before) == 0);
    }

    @Test
    public void showsTheContentAgainAfterTheCacheIsCleared() throws Exception
    {
        Participant ben = service.join(ANNS_ROOM, BEN);
        ben.shareImage("picture", Files.readAllBytes(new File(ServiceTrust.DIR, "ann.png").toPath()));
        ben.annotate(WhiteboardViewInfo.AT_SQUARE_FILLED, 0xFF0000, null, 100, 100, 600, 600);
        RoomActivity r = enterByKey("Zed", ANNS_KEY);
        ImageView image = (ImageView) ((ViewGroup) view(r, ViewType.WHITEBOARD)).getChildAt(0);
        waitFor("the annotation", () -> rectColours(image).equals(List.of(0xFF0000)));
        // what the room client does when the heap runs low, then the screen made again
        app.getVroom().clearCache();
        // After the cache is cleared and the screen is made again, the annotation must be drawn
        // again.
        room.recreate();
        ImageView again = (ImageView) ((ViewGroup) view(room.get(), ViewType.WHITEBOARD)).getChildAt(0);
        waitFor("the annotation again", () -> rectColours(again).equals(List.of(0xFF0000)));

        ben.shareNotes("notes", "<p>Agenda</p>");
        WebView web = (WebView) ((ViewGroup) view(room.get(), ViewType.WHITEBOARD)).getChildAt(1);
        waitFor("the notes", () -> shown(web) && shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The shared notes must likewise load again after a cleared cache and recreation.
        app.getVroom().clearCache();
        room.recreate();
        WebView web2 = (WebView) ((ViewGroup) view(room.get(), ViewType.WHITEBOARD)).getChildAt(1);
        waitFor("the notes again", () -> shadowOf(web2).getLastLoadDataWithBaseURL() != null
                && shadowOf(web2).getLastLoadDataWithBaseURL().data.contains("Agenda"));
    }
}
