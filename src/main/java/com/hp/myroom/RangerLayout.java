/*
 * Builds the room screen and routes room events to its panels. BuildViews fills this layout with
 * one horizontal row: the people panel on the left, then the chat, whiteboard and questions
 * panels, with only chat shown at first. setCurrentView switches which right-hand panel is
 * visible. The event methods pass chat, user, question, whiteboard and video callbacks to the
 * matching panel. Received video views come in through addView, which places them at staggered
 * offsets and makes them zoomable and draggable. BuildViews must run before any other method,
 * because every panel field and the video manager are set only there.
 */
package com.hp.myroom;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.myroom.questionManager.QuestionRecord;
import com.hp.myroom.util.Constants;
import com.hp.myroom.util.DeviceInfo;
import com.hp.myroom.util.ZoomAndDragListener;
import com.hp.myroom.viewchat.ChatViewInfo;
import com.hp.myroom.viewpeople.PeopleViewInfo;
import com.hp.myroom.viewquestions.QuestionsViewInfo;
import com.hp.myroom.viewvideo.ReceiveVideoManager;
import com.hp.myroom.viewwhiteboard.WhiteboardViewInfo;

import java.util.UUID;

/**
 * Responsible for tracking and adding removing all the views that can be seen
 * on the room.
 */
public class RangerLayout extends RelativeLayout implements RoomActivity.MyRoomLayout {
	/**
	 * Set only by the RoomActivity constructor; with the Context constructor it stays null, and
	 * BuildViews and setCurrentView would then throw.
	 */
	private RoomActivity 	ra;
	
	// all the views that can be seen.
	private ChatViewInfo chatViewInfo;
	private PeopleViewInfo peopleViewInfo;
	private ReceiveVideoManager recvVideoManager;
	private WhiteboardViewInfo whiteboardViewInfo;
	private QuestionsViewInfo  	questionsViewInfo;
	
	// all the views that go to the right side.
	private RoomActivity.ViewInfo[] 	   viewsOnRight;
	
	
	public RangerLayout(Context context) {
		super(context);
	}

	public RangerLayout(RoomActivity ra) {
		super(ra);
		this.ra = ra;
	}

	/**
	 * Returns the panels in the order people, chat, whiteboard, questions, and records the three
	 * right-hand ones in viewsOnRight for setCurrentView.
	 */
	public RoomActivity.ViewInfo[] BuildViews() {
		LinearLayout.LayoutParams fillScreen =  new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		this.setLayoutParams(fillScreen);

		// Created before peopleViewInfo exists, but addView reads the people panel's width, so
		// nothing may go through addView until the people panel has been built below.
		recvVideoManager = new ReceiveVideoManager( ra, this );
		
		int orientation = DeviceInfo.getOrientation(ra);
		
		LinearLayout ll = new LinearLayout(ra);
		
		// we need this layout to contain the video rooms and everything else
		RelativeLayout.LayoutParams bigLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The row is added through addFixedView, so it gets no touch listener and no stagger
		// margins, unlike the video views added later.
		addFixedView(ll, bigLayout);
		 
		
		
		// build the people view.
		peopleViewInfo = PeopleViewInfo.buildPeopleView(ra, Configuration.ORIENTATION_PORTRAIT);
		// The people panel is always built for portrait, whatever the device orientation; the
		// other panels use the real orientation. Its weight of 1 against 4 for each right panel
		// gives it one fifth of the row when it shares the row with a single right panel.
		LinearLayout.LayoutParams lParm = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1);
		ll.addView(peopleViewInfo.getView(), lParm);
		peopleViewInfo.setVisibility(false);


		// build all the views for the right
		LinearLayout.LayoutParams lParm1 = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 4);
		
		

		chatViewInfo =  ChatViewInfo.buildChatView(ra, orientation);

		chatViewInfo.setVisibility(true);
		// The same lParm1 object is passed for all three right panels, so changing it would change
		// all three.
		ll.addView(chatViewInfo.getView(), lParm1);
		
		whiteboardViewInfo = WhiteboardViewInfo.buildWhiteBoardView(ra, orientation);
		whiteboardViewInfo.setVisibility(false);
		ll.addView(whiteboardViewInfo.getView(), lParm1);

		questionsViewInfo =  QuestionsViewInfo.buildQuestionsView(ra, orientation);
		questionsViewInfo.setVisibility(false);
		ll.addView(questionsViewInfo.getView(), lParm1);

		viewsOnRight = new RoomActivity.ViewInfo[] { chatViewInfo, 
										whiteboardViewInfo,
										questionsViewInfo };
		
		
		
		
		// build an array of views for all tab items.
		// we make the count 1 greater than the views on the right
		// because of the people view that is present always on the left.
		RoomActivity.ViewInfo[] allViews = new RoomActivity.ViewInfo[] { 
								peopleViewInfo,
								chatViewInfo,
								whiteboardViewInfo,
								questionsViewInfo
		};

		return allViews;
	}

	/** Pin this view fixed, without touch handling */
	public void addFixedView( View v, ViewGroup.LayoutParams params ) {
		// The index argument is LayoutParams.FILL_PARENT, which is -1, and ViewGroup.addView
		// treats -1 as "append at the end".
		this.addView( v, LayoutParams.FILL_PARENT, params );
	}
	
	/**
	 * Shared by both margins and advanced by STAGGER_DIST on each addView. It resets once it
	 * reaches STAGGER_WRAP times the distance. For example, with a distance of 20 and a wrap of 5,
	 * successive views get offsets 20, 40, 60, 80, then 20 again.
	 */
	private int lastXPos = Constants.STAGGER_DIST;
	/** Pin this view to be zoomable and pannable */
	public void addView( View v, ViewGroup.LayoutParams params ) {
		// The caller must pass RelativeLayout.LayoutParams, or this cast throws. The margins are
		// written into the caller's own params object.
		RelativeLayout.LayoutParams newParms = 
				(RelativeLayout.LayoutParams) params;
		newParms.topMargin = lastXPos;
		
		
		// The people panel's width is 0 until a layout pass has run, so views added before that
		// sit at the stagger offset only.
		newParms.leftMargin = peopleViewInfo.getView().getWidth() + lastXPos;
		
		lastXPos += Constants.STAGGER_DIST;
		if (lastXPos >= Constants.STAGGER_WRAP * Constants.STAGGER_DIST) lastXPos = Constants.STAGGER_DIST;
		this.addView( v, LayoutParams.FILL_PARENT, params );
		watchForTouch( v );
	}

	
	/**
	 * A PEOPLE request only toggles the people panel and leaves _currentViewType unchanged. Any
	 * other type shows or toggles the matching right panel and hides the others. On create the
	 * panel is forced visible; otherwise toggling a panel that is already showing hides it, and
	 * _currentViewType keeps its old value.
	 */
	@Override
	public void setCurrentView(RoomActivity.ViewType viewType, boolean isOnCreate) {
		if ( viewType == RoomActivity.ViewType.PEOPLE) {
			peopleViewInfo.toggleVisibility();
		} else {
			// turn all other views off.
			for (RoomActivity.ViewInfo vi:viewsOnRight) {
				if (vi._viewType == viewType) {
					boolean isVisible;
					if (isOnCreate) {
						isVisible = true;
						vi.setVisibility(true);
					} else {
						isVisible = vi.toggleVisibility();
					}
					
					if (isVisible)
						ra._currentViewType = viewType;
				} else
					vi.setVisibility(false);
			}
		}
	}

	
	/**
	 * Chat lines, bulk loads and clears go to both the chat and the people panels; typing notices
	 * at onUserTyping go to chat only.
	 */
	public void onChatLine(ChatRecord chatRecord, boolean okToBlink) {
		chatViewInfo.onChatLine(chatRecord, okToBlink);
		peopleViewInfo.onChatLine(chatRecord, okToBlink);
	}

	public void onChatBulk() {
		chatViewInfo.onChatBulk();
		peopleViewInfo.onChatBulk();
	}
	
	public void onClearAllChat() {
		chatViewInfo.onClearAllChat();
		peopleViewInfo.onClearAllChat();
	}

	public void onUserTyping(String nameOfTyper) {
		chatViewInfo.onUserTyping(nameOfTyper);
	}
	
	@Override
	public void onRecv_VideoStart(int streamId, long ownerId, byte streamType, String name, int videoWidth, int videoHeight) {
		// Removing first means a repeated start for the same stream replaces its video view
		// instead of adding a second one.
		recvVideoManager.removeUser(streamType, streamId, ownerId); 
		recvVideoManager.addUser(streamType, streamId, ownerId, name, videoWidth);
	}

	@Override
	public void onRecv_VideoStop(int streamId, long ownerId, byte streamType) {
		recvVideoManager.removeUser( streamType, streamId, ownerId); 
	}
	
	@Override
	public void onRecv_VideoPause(int streamId, long ownerId, byte streamType) {
		recvVideoManager.onVideoPause( streamId, ownerId, streamType );
	}
	
	@Override
	public void onRecv_VideoFrame(VideoThread.BitmapMessage b) {
		recvVideoManager.updateFrame(b.streamId, b.userId, b.bitmap ); 
	}

	@Override
	public void onAddUser(Person person) {
		peopleViewInfo.onAddUser(person);
	}

	@Override
	public void onDelUser(Person p) {
		peopleViewInfo.onDelUser(p);
	}

	@Override
	public void setProfilePic(Person person) {
		peopleViewInfo.setProfilePic(person);
	}

	@Override
	public void onReloadQuestions() {
		questionsViewInfo.onReloadQuestions();
	}

	@Override
	public void onDelQuestion(UUID questionId) {
		questionsViewInfo.onDelQuestion(questionId);
	}

	@Override
	public void onAddQuestion(QuestionRecord q, boolean update) {
		questionsViewInfo.onAddQuestion(q, update);
	}

	@Override
	public void onDeleteAllQuestions() {
		questionsViewInfo.onDeleteAllQuestions();
	}

	@Override
	public void updateWhiteboard(DBItem dbitem) {
		whiteboardViewInfo.updateWhiteboard(dbitem);
	}

	@Override
	public void updateWhiteboardItem(DBData dbData) {
		whiteboardViewInfo.updateWhiteboardItem(dbData);
	}

	@Override
	public void onAddContentSubItem(DBSubItem subitem) {
		// Sub-items arriving from the room are always passed with the flag set to true.
		whiteboardViewInfo.onAddContentSubItem(subitem, true);
	}

	@Override
	public void onContentSubitemsDownloaded(UUID itemID) {
		whiteboardViewInfo.onContentSubitemsDownloaded(itemID);
	}

	@Override
	public void onDeleteSubitem(UUID subItemID) {
		whiteboardViewInfo.onDeleteSubitem(subItemID);
	}

	@Override
	public void onModifyContentSubitem(DBSubItem subItem) {
		whiteboardViewInfo.onModifyContentSubitem(subItem);
	}

	@Override
	public void onLaserPointer(Person.Laser laser) {
		whiteboardViewInfo.onLaserPointer(laser);
	}

	@Override
	public void onNotes(byte[] compressedBytes, int curPos) {
		whiteboardViewInfo.onNotes(compressedBytes, curPos);
	}
	
	/**
	 * Tells when we touch this view.
	 */
	private void watchForTouch( View v ) {
		// Each pannable view gets its own listener, which is handed both this layout and the view.
		v.setOnTouchListener( new ZoomAndDragListener( this, v ) );
	}

}
