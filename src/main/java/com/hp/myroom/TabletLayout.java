/*
 * Builds the room screen as one vertical stack of five panes (people, chat, whiteboard, questions,
 * video), then forwards activity events to the pane objects that use them. BuildViews must run
 * before any event method, because the five pane fields stay null until it does. setCurrentView
 * shows exactly one pane by checking each entry of ra._allViews against the requested type, and it
 * records that choice on the activity.
 */
package com.hp.myroom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.hp.myroom.questionManager.QuestionRecord;
import com.hp.myroom.util.DeviceInfo;
import com.hp.myroom.viewchat.ChatViewInfo;
import com.hp.myroom.viewpeople.PeopleViewInfo;
import com.hp.myroom.viewquestions.QuestionsViewInfo;
import com.hp.myroom.viewvideo.VideoViewInfo;
import com.hp.myroom.viewwhiteboard.WhiteboardViewInfo;

import java.util.UUID;

//support class, layout formatting code
// Basically it handles the display stuff 
//View based stuff is dealt here. 
public class TabletLayout extends LinearLayout implements RoomActivity.MyRoomLayout
{
	/**
	 * Activity that owns this layout. It is passed to every pane builder and read by
	 * setCurrentView, and only the RoomActivity constructor sets it.
	 */
	private RoomActivity ra;
	private PeopleViewInfo _peopleViewInfo;
	private ChatViewInfo _chatViewInfo;
	private WhiteboardViewInfo _whiteboardViewInfo;
	private QuestionsViewInfo _questionsViewInfo;
	private VideoViewInfo _videoViewInfo;
	
	public TabletLayout(RoomActivity ra)
	{
		super(ra);
		this.ra = ra;
	}
	public TabletLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	public RoomActivity.ViewInfo[] BuildViews()
	{
		setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// Fills the parent on both axes with weight 1, so inside a parent LinearLayout this view
		// takes its share of the leftover space.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		this.setLayoutParams(params);
		// Orientation is read once and handed to every builder, so each pane is sized for the
		// orientation at build time only.
		int orientation = DeviceInfo.getOrientation(ra); 
		
		// The order of these builder calls does not set the on-screen order; the addView calls
		// below do.
		_peopleViewInfo=PeopleViewInfo.buildPeopleView(ra, orientation);
		_whiteboardViewInfo=WhiteboardViewInfo.buildWhiteBoardView(ra, orientation);
		_chatViewInfo=ChatViewInfo.buildChatView(ra, orientation);
		_questionsViewInfo=QuestionsViewInfo.buildQuestionsView(ra, orientation);
		_videoViewInfo=VideoViewInfo.buildVideoView(ra, orientation);
		
		//Now add the views in the order that we want them to be displayed. 
		addView(_peopleViewInfo.getView());
		addView(_chatViewInfo.getView());
		addView(_whiteboardViewInfo.getView());
		addView(_questionsViewInfo.getView());
		addView(_videoViewInfo.getView());
	
		//build it
		RoomActivity.ViewInfo [] allViews = { 
				_peopleViewInfo,
				_chatViewInfo, 
				_whiteboardViewInfo,
				_questionsViewInfo, 
				_videoViewInfo 
				};

		// Returned in the same order the panes were added, people first and video last.
		return allViews;
	}
	
	public void setCurrentView(RoomActivity.ViewType viewType, boolean onCreate)
	{
		// Every entry other than the requested type is hidden, so a type that matches no entry
		// hides all panes but is still stored as current.
		for (RoomActivity.ViewInfo vi : ra._allViews)
		{
			if (vi._viewType==viewType)
				vi.setVisibility(true);
			else
				vi.setVisibility(false);
		}
		ra._currentViewType=viewType;
	}
	//--------------------event notification code-----------------
	// from USERINTERFACE
	public void onChatLine(ChatRecord chatRecord, boolean okToBlink)
	{
		// Chat events go to the people pane as well as the chat pane, so both update from the same
		// record.
		_chatViewInfo.onChatLine(chatRecord, okToBlink);
		_peopleViewInfo.onChatLine(chatRecord, okToBlink);
	}
	public void onChatBulk()
	{
		_chatViewInfo.onChatBulk();
		_peopleViewInfo.onChatBulk(); 
	}
	public void onClearAllChat()
	{
		_chatViewInfo.onClearAllChat();
		_peopleViewInfo.onClearAllChat(); 
	}
	public void onUserTyping(String nameOfTyper)
	{
		//for now this is only done in ChatViewInfo
		_chatViewInfo.onUserTyping(nameOfTyper);
	}
	//from VIDEOTHREAD.
	public void onRecv_VideoStart(int streamId, long ownerId, byte streamType, String name, int videoWidth, int videoHeight)
	{
		// Video notifications pass straight through to the video pane with their arguments
		// unchanged.
		_videoViewInfo.onRecv_VideoStart(streamId, ownerId, streamType, name, videoWidth, videoHeight);
	}
	public void onRecv_VideoStop(int streamId, long ownerId, byte streamType)
	{
		_videoViewInfo.onRecv_VideoStop(streamId, ownerId, streamType);	
	}
	public void onRecv_VideoPause(int streamId, long ownerId, byte streamType)
	{
		_videoViewInfo.onVideoPause(streamId,ownerId,streamType);
	}
	public void onRecv_VideoFrame(VideoThread.BitmapMessage b)
	{
		_videoViewInfo.onRecv_VideoFrame(b);		
	}
	//From notification when people either got added or deleted.
	//user interface:
	public void onAddUser(Person person)
	{
		// Person add, remove and picture events go only to the people pane.
		_peopleViewInfo.onAddUser(person);
	}
	public void onDelUser(Person person)
	{
		_peopleViewInfo.onDelUser(person);
	}
	public void setProfilePic(Person person)
	{
		_peopleViewInfo.setProfilePic(person);
	}
	
	//from USERINTERFACE
	public void onReloadQuestions()
	{
		// Question events go only to the questions pane.
		this._questionsViewInfo.onReloadQuestions();
	}
	public void onDelQuestion(UUID questionId)
	{
		this._questionsViewInfo.onDelQuestion(questionId);
	}
	public void onAddQuestion(QuestionRecord q, boolean rightAway)
	{
		this._questionsViewInfo.onAddQuestion(q, rightAway);
	}
	public void onDeleteAllQuestions()
	{
		this._questionsViewInfo.onDeleteAllQuestions();
	}
	public void updateWhiteboard(DBItem dbitem)
	{
		// Whiteboard, sub-item, laser pointer and notes events all go to the whiteboard pane.
		this._whiteboardViewInfo.updateWhiteboard(dbitem);
	}
	public void updateWhiteboardItem(DBData dbData)
	{
		this._whiteboardViewInfo.updateWhiteboardItem(dbData);
	}
	public void onAddContentSubItem(DBSubItem subitem)
	{
		// From this path the second argument is always true.
		this._whiteboardViewInfo.onAddContentSubItem(subitem, true);
	}
	public void onContentSubitemsDownloaded(UUID itemID)
	{
		this._whiteboardViewInfo.onContentSubitemsDownloaded(itemID);
	}
	public void onDeleteSubitem(UUID subItemID)
	{
		this._whiteboardViewInfo.onDeleteSubitem(subItemID);
	}
	public void onModifyContentSubitem(DBSubItem subItem)
	{
		this._whiteboardViewInfo.onModifyContentSubitem(subItem);
	}
	public void onLaserPointer(Person.Laser laser)
	{
		_whiteboardViewInfo.onLaserPointer(laser);
	}
	public void onNotes(byte [] compressedBytes, int curPos)
	{
		_whiteboardViewInfo.onNotes(compressedBytes, curPos);
	}
}
