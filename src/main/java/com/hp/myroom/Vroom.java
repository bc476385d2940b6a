/*
 * Connects the user interface, the network clients and the media threads of a meeting client. UI
 * code calls methods here to sign in, enter rooms, and send chat, questions, hand raises, video
 * and audio. Network callbacks (the on... and rcv_... methods) update the shared chat, people and
 * question lists and pass each event as an android.os.Message to the MessageReceiver on top of a
 * stack. A ManagerClient is created on sign-in or key entry, and a RoomClient only when
 * onEnterRoomInfo arrives; many sending methods quietly skip their work while the room client is
 * null. Reconnect state (a mode flag, an attempt counter and a room id) is kept here for the
 * callers that drive retries.
 */
package com.hp.myroom;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.hp.myroom.Native.DirectBuffer;
import com.hp.myroom.Native.WebRtcAecm;
import com.hp.myroom.questionManager.QuestionRecord;
import com.hp.myroom.util.Logmr;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.UUID;

public class Vroom {
	/**
	 * Codec tag written into every start-video and video-frame message this class sends.
	 */
	public final static int MC_VP8 = 1;
	
	//cameraType
	public final static int ST_VIDEO = 0;
	/**
	 * Passed as the stream type byte in startVideo and stopVideo to tell a screen share from a
	 * camera stream (ST_VIDEO).
	 */
	public final static int ST_SHARE = 1;
	
	/**
	 * Upper bound used by isReconnectModeOn: attempts 1 through 3 still count as reconnecting, and
	 * the fourth increment ends it.
	 */
	private static int MAX_RECONNECTCOUNT = 3;
		
	/**
	 * Connection to the manager server. It is replaced by initManagerClient and nulled by
	 * terminate, cleanForReconnect(false) and onBadVersion.
	 */
	private ManagerClient _msClient = null;
	/**
	 * Per-room connection, created only in onEnterRoomInfo. Many send methods and getters check it
	 * for null and then do nothing or return a default.
	 */
	private RoomClient _roomClient = null;
	/**
	 * UI message targets. Only the top entry receives messages, so every sendMessageToUI call
	 * needs at least one pushed receiver; on an empty stack, peek throws EmptyStackException.
	 */
	private Stack<MessageReceiver> _msgReceivers = new Stack<MessageReceiver>();
	
	private String _server;
	/**
	 * Default only; the constructor always overwrites it. The same port is reused for the room
	 * server connection in onEnterRoomInfo.
	 */
	private int _port = 5228;
	
	/**
	 * Payload of TMSG_ROOM_INVITE, carrying the room and the inviting user to the UI.
	 */
	public static class InviteInfo {
		public long roomId;
		public long requestingUser;
		public InviteInfo(long _rid, long _ru) {
			roomId = _rid;
			requestingUser = _ru;
		}
	}
	
	/**
	 * The chat, people and question lists are cleared by cleanForReconnect. roomList is not
	 * cleared there; it is replaced wholesale by onRoomList.
	 */
	public LinkedList<ChatRecord> chatList = new LinkedList<ChatRecord>();
	public LinkedList<Person> peopleList = new LinkedList<Person>();
	public LinkedList<QuestionRecord> questionList = new LinkedList<QuestionRecord>();
	public LinkedList<RoomRecord> roomList = new LinkedList<RoomRecord>();
	public UUID emptyUUID = new UUID(0, 0);
	/**
	 * Counter behind nextStreamId(); see that method for its range.
	 */
	int nextStreamId = 0;
	public int cameraIdx = -1;

	private boolean isHandUp = false;
	
	/**
	 * Passed with oldRoomToken in sendPulledInEnterRoom; oldRoomToken is refreshed in
	 * onEnterRoomSuccess.
	 */
	public UUID oldLogonToken = new UUID(0,0); // best logon token ever given to us
	public UUID oldRoomToken = new UUID(0,0); // best room token ever given to us
	
	/**
	 * At 16000 Hz, the 160-sample frame below is 10 ms of audio. Both values go to aecm.init.
	 */
	private static final int SAMPLERATEINHZ = 16000;
	private static final int NOOFSAMPLESAECM = 160;
	
	// TabletOpts
	public boolean smallDevice = true;
	
	/**
	 * Worker that receives video messages. It is started in the constructor and stopped and nulled
	 * in terminate, so each send to it is guarded by a null check.
	 */
	private VideoThread _videoThread = null;
	
	public boolean cameraDesiredStateOn = false;
	
	private RecordAudio recordAudio = null;
	private AudioThread playAudio = null;
	private WebRtcAecm aecm = null;
	
	private boolean micIsOn = false;
	private boolean speakerIsOn = true;
	private int micVolume = 0;

	/**
	 * Reconnect state is read through isReconnectModeOn and getReconnectRoomId. _reconnectRoomId
	 * stays -1 until a first-time signed-in room entry sets it.
	 */
	private boolean _reconnectMode = false;
	private int _reconnectAttempts = 0;
	private long _reconnectRoomId = -1;
	
	private NotificationList notifications = new NotificationList();
	
	/**
	 * True after enterRoomWithKey and false after signIn. The other user fields hold the values
	 * from whichever of the two ran last.
	 */
	public boolean isUnauthenticatedUser = true;
	public String userName = "Bob";
	public String roomKey = "12345";
	public String lang = "en";
	public String userEmail = null;
	public String userPassword = null;
	public long userId = 0;
	private App application = null;
	
	public App getApp() { return application; }
	
	/**
	 * The order matters: aecm is initialised before it is shared by the recorder and the player.
	 * The recorder's audio session id is handed to the playback thread, which ties the two to one
	 * session. getUserId() is 0 here because no room client exists yet; onEnterRoomInfo later sets
	 * the real id on recordAudio.
	 */
	public Vroom(String _server, int _port, App _app) {
		
		this._server = _server;
		this._port = _port;	
		this.application = _app;
		aecm = new WebRtcAecm();
		aecm.init(SAMPLERATEINHZ, NOOFSAMPLESAECM);

		_videoThread = new VideoThread();
		_videoThread.start();
		
		recordAudio = new RecordAudio(aecm, this, getUserId());
		int audioSessionId = recordAudio.getSessionId();
		playAudio = new AudioThread(audioSessionId, aecm);
		playAudio.start();
	}
	
	/**
	 * Shuts down the video thread, both network clients and recording. The playback thread is told
	 * to quit but keeps its reference.
	 */
	public void terminate() {
		if (_videoThread != null) {
			_videoThread.quit();
			_videoThread = null;
		}
		if (_roomClient != null) _roomClient.terminate();
		_roomClient = null;
		if (_msClient != null)  _msClient.terminate();
		_msClient = null;
		
		if (recordAudio != null) {
			recordAudio.stopRecording();
			recordAudio = null;
		}
		playAudio.quit();
	}
	
	/**
	 * Passing false keeps the attempt count, so repeated failures add up toward
	 * MAX_RECONNECTCOUNT. Passing true starts the count again from zero.
	 */
	public void turnOnReconnectMode(boolean resetCounter) {
		_reconnectMode = true;
		if (resetCounter) _reconnectAttempts = 0;
	}
	
	public void turnOffReconnectMode() {
		_reconnectMode = false;
		_reconnectAttempts = 0;
	}
	
	/**
	 * Returns the new count, so the first call after a reset returns 1.
	 */
	public int incrementReconnectCount() {
		_reconnectAttempts++;
		return _reconnectAttempts;
	}
	
	private void setReconnectRoomId(long roomId) {
		_reconnectRoomId = roomId;
	}
	
	public long getReconnectRoomId() {
		return _reconnectRoomId;
	}
	
	public boolean isReconnectModeOn() {
		
		// Example: with the mode on and three increments, 3 <= 3 gives true; a fourth increment
		// gives 4, which returns false even though _reconnectMode is still set.
		return _reconnectMode && (_reconnectAttempts <= MAX_RECONNECTCOUNT);
	}
	
	/**
	 * Resets local session state without touching reconnect fields. The video thread is told to
	 * clean, the microphone is stopped, the speaker is forced on, the camera and hand flags drop,
	 * and the room client is torn down. The manager client survives only when asked, because
	 * onMoveToRoom and the lost-connection handlers still use it to re-enter. The room list is
	 * kept.
	 */
	public void cleanForReconnect(boolean keepManagerClientAlive) {
		
		if (_videoThread != null) {
			Message msg = new Message();
			msg.what = ClientSocket.TMSG_CLEAN; // clean video state
			_videoThread.sendThreadMesssage(msg);
		}
		if (recordAudio != null) recordAudio.stopRecording();
		micIsOn = false;
		turnSpeakerOn(true);
		cameraDesiredStateOn = false;
		isHandUp = false;

		notifications.clear();
		if (_roomClient != null) { _roomClient.terminate(); _roomClient = null;}	
		if (!keepManagerClientAlive) {
			if (_msClient != null) {_msClient.terminate(); _msClient = null;}
		}
		
		chatList.clear();
		peopleList.clear();
		questionList.clear();
	}
	
	public void setSmallDevice(boolean _isSmall) {
		smallDevice = _isSmall;
	}
	
	public void clearCache() {
		if (_roomClient != null) _roomClient.clearCache();
	}
	
	/**
	 * The new receiver becomes the target for all UI messages. The video thread is pointed at it
	 * too, and is sent TMSG_STREAM_REQUEST so it can act on the change.
	 */
	public void pushMessageSubscriber(MessageReceiver msgReceiver) {
		_msgReceivers.push(msgReceiver);
		if (_videoThread != null) {
			_videoThread.setMessageReceiver(msgReceiver);
			Message msg = new Message();
			msg.what = ClientSocket.TMSG_STREAM_REQUEST; // receiver changed
			_videoThread.sendThreadMesssage(msg);
		}
	}
	
	public void popMessageSubscriber(MessageReceiver msgReceiver) {
		// Pops only when the given receiver is on top; otherwise the stack is left unchanged.
		if (_msgReceivers.peek() == msgReceiver) _msgReceivers.pop();
	}
	
	// ---------------------------------------------------
	
	public int getPlayAudioSessionID() {
		return playAudio.getAudioSessionId();
	}

	// -- notifications
	
	public NotificationList getNotifications() {return notifications;}
	
	// -- controls
	public int getMicVolume() {return micVolume;}
	public boolean isMicOn() {return micIsOn;}
	public boolean isSpeakerOn() {return speakerIsOn;}
	/**
	 * The flag is mirrored onto the playback thread so incoming audio follows it right away.
	 */
	public void turnSpeakerOn(boolean _on) {
		speakerIsOn = _on;
		if (playAudio != null) playAudio.speakerIsOn = _on;
	}
	/**
	 * Starts or stops the recorder to match the flag; the flag is set even if there is no
	 * recorder.
	 */
	public void turnMicOn(boolean _on) {

		micIsOn = _on;
		if (recordAudio != null) {
			if (_on) recordAudio.startRecording();
			else recordAudio.stopRecording();
		}
	}	
	public int getMicAudioSessionId() {
		return recordAudio.getSessionId();
	}
	
	// ---------------------------------------------------
	private MessageReceiver getMessageReceiver() {return _msgReceivers.peek();}
	
	private void sendMessageToUI(int what) {
		sendMessageToUI(what, 0, 0, null);
	}
	
	/**
	 * Runs on the caller's thread and hands the message to the current top receiver through its
	 * own queue. arg1, arg2 and obj carry whatever each event needs.
	 */
	private void sendMessageToUI(int what, int arg1, int arg2, Object object) {

		MessageReceiver msgReceiver = getMessageReceiver();
		
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = object;
		
		msgReceiver.sendThreadMesssage(msg);
	}
	
	public void onError(int commandCode, int responseCode) {

		// A zero response code means success, reported with the command code in arg1. Any other
		// code is turned into a localised text and sent with both codes.
		if (responseCode == 0) {
			sendMessageToUI(ClientSocket.TMSG_SUCCESS, commandCode, 0, null);
		} else {
			String errString = ServerErrors.getErrorString(application.getApplicationContext(), responseCode);
			sendMessageToUI(ClientSocket.TMSG_ERROR_MSG, commandCode, responseCode, errString);
		}
	}
	
	// -- methods


	private void initManagerClient() {
		
		// An existing manager client is terminated first, so at most one manager connection is
		// held at a time.
		if (_msClient != null) {
			_msClient.terminate();
			_msClient = null;
		}
		_msClient = new ManagerClient();
		_msClient.initialize(this, _server, _port);
	}
	
	// signin
	public void enterRoomWithKey(String _userName, String _roomKey, String _lang) {
		// Credentials are stored before the manager client is created, so they are already in
		// place when its initialize call receives this object.
		isUnauthenticatedUser = true;
		userName = _userName;
		roomKey = _roomKey;
		lang = _lang;
		initManagerClient();
	}
	
	public void signIn(String emailAddress, String password) {
		isUnauthenticatedUser = false;
		userEmail = emailAddress;
		userPassword = password;
		initManagerClient();
	}
	
	/**
	 * Only a first-time entry turns reconnect mode on with a fresh counter and records the room
	 * id. Re-entries made during reconnection leave the counter running. Nothing happens without a
	 * manager client.
	 */
	public void enterSignedInRoom(long roomId, boolean isFirstTime) throws IOException {
		if (_msClient != null) {
			_msClient.sendEnterRoom(0, roomId);

			if (isFirstTime) {
				turnOnReconnectMode(true);
				setReconnectRoomId(roomId);
			}
		}
	}
	
	public void enterSignedInRoomByKey(String key) throws IOException {
		if (_msClient != null) {
			_msClient.sendEnterByKey(-1, key);
		}
	}
	
	public void exitSignedInRoom() throws IOException {
		// Uses the room token held by the current room client.
		if (_roomClient != null) _roomClient.sendRoomExit(_roomClient.roomToken);
	}
	
	public void cancelTransientEnterRoom() {
		// Also drops the manager client, unlike the lost-connection paths, which keep it.
		cleanForReconnect(false);
	}
	
	public RoomRecord getRoomRecord() {
		return _roomClient == null? null : _roomClient.getRoomRecord();
	}
	
	public long getUserId() {
		// Returns 0 until onEnterRoomInfo has created a room client.
		return _roomClient!=null? _roomClient.userId : 0;
	}
	
	public void setUserProfile(String name, Bitmap bmp) {
		
	}

	/**
	 * Pre-increment with a wrap: it returns 1, 2, … 65534, then 65535 is replaced by 0 and
	 * returned, and the next call gives 1 again.
	 */
	public int nextStreamId() { 
		nextStreamId++;
		if (nextStreamId == 65535) nextStreamId = 0;
		return nextStreamId;
	}
	
	/**
	 * Requires both clients to exist; there is no null check here.
	 */
	public void sendGetRoomKey() throws IOException {
		long roomId = _roomClient.getRoomRecord().getRoomId();
		_msClient.sendGetRoomKey(roomId);
	}
	
	//-------- network messages sent to us ----------------------
	
	// -- manager messages
	
	public void onQuickKey(long rid, String roomKey, byte keytype) {
		
		// The key is stored only if it belongs to the room currently open. Replies for any other
		// room id are dropped without a UI message.
		RoomRecord roomRecord = _roomClient.getRoomRecord();
		if (roomRecord.getRoomId() == rid) {
			
			roomRecord.setRoomKey(roomKey, keytype);
			sendMessageToUI(ClientSocket.TMSG_GOT_QUICK_KEY);
		}
	}

	// -- room messages

	public void sendChatTyping() {
		try {
			QObjMsg msg = new QObjMsg(ClientSocket.OP_CHAT_TYPING); // typing notification
			// Sends the name of the current user's Person entry. It needs a room client and that
			// user in peopleList.
			msg.addString(getCurrentUser()._name);
			msg.finishMsg();
			_roomClient.sendNetworkMessage(msg);	
		}
		catch (IOException e) { Logmr.internal(e); }  
	}
	
	public void sendChatLine(String _str) {
		
		// Timestamp in whole seconds since the epoch. The line goes into the local chat list and
		// to the UI through onChatLine before any network send, so it shows even with no room
		// client.
		long time = System.currentTimeMillis() / 1000;
		ChatRecord chat = new ChatRecord(
				userName,
				_str,
				"Arial",
				userId,
				lang, 
				time,
				RoomClient.CHAT_NORMAL_VERSION_2);
		
		onChatLine(chat);
		
		try {
			if (_roomClient != null) {
				QObjMsg msg = new QObjMsg(ClientSocket.OP_CHAT_LINE); // chat line
				chat.send(msg);
				msg.finishMsg();
				_roomClient.sendNetworkMessage(msg);
			}	
		}
		catch (IOException e) { Logmr.internal(e); }  

		
	}
	
	public void sendQuestion (String _str) {
		
		// Each question gets a fresh random id, and onRecvQuestion later uses that id to replace
		// or remove it. Unlike chat, it is not added to questionList here.
		UUID id = UUID.randomUUID();
		long time = System.currentTimeMillis() / 1000;
		
		QuestionRecord q = new QuestionRecord(
			userName,
			_str,
			userId,
			0,
			(byte) 0,
			lang,
			id,
			time,
			emptyUUID);
		
		try {
			if (_roomClient != null) {
				QObjMsg msg = new QObjMsg(ClientSocket.OP_QUESTION_ADD); // new question
				q.send(msg);
				msg.finishMsg();
				_roomClient.sendNetworkMessage(msg);
			}	
		}
		catch (IOException e) { Logmr.internal(e); }
	}
	
	public boolean getIsHandUp() { return isHandUp; }
	
	// turn on or off the hand for this use
	public void sendHandUp(boolean isHandUp) 
	{
		int opCode;
		if (isHandUp)
			opCode = ClientSocket.OP_HAND_UP;
		else
			opCode = ClientSocket.OP_HAND_DOWN;
		// The local flag is set even without a room client, but it stays unchanged if building or
		// sending the message throws IOException.
		try {
			if (_roomClient != null) 
			{
				QObjMsg msg = new QObjMsg(opCode);
				msg.addUint64(userId); 
				msg.finishMsg();
				_roomClient.sendNetworkMessage(msg);
			}
			this.isHandUp = isHandUp;
		}	
		catch (IOException e) { Logmr.internal(e); }
	}
	
	// -- DataServices messages
	
	public void startVideo(int _streamId, int _type, int _width, int _height) {
	
		try {	
			if (_roomClient != null) {
				// The field order (stream id, user id, type, codec, name, width, height) is the
				// wire layout; reordering these calls changes the message.
				QObjMsg msg = new QObjMsg(ClientSocket.OP_START_VIDEO); // start cast
				msg.addUint16(_streamId);
				msg.addUint64(_roomClient.userId);
				msg.addUint8(_type);
				msg.addUint8(Vroom.MC_VP8);
				msg.addString(_roomClient.userName);
				msg.addInt32(_width);
				msg.addInt32(_height);
				msg.finishMsg();
				_roomClient.sendNetworkMessage(msg);
			}
		}
		catch (IOException e) { Logmr.internal(e); }
		
	}
	
	public void stopVideo(int _streamId, int _type) {
		
		try {	
			// Stream ids below 1 are not sent.
			if ((_streamId >= 1) && (_roomClient != null)) {
				QObjMsg msg = new QObjMsg(ClientSocket.OP_STOP_VIDEO); // stop cast
				msg.addUint16(_streamId);
				msg.addUint64(_roomClient.userId);
				msg.addUint8(_type);
				msg.finishMsg();
				_roomClient.sendNetworkMessage(msg);
			}
		}
		catch (IOException e) { Logmr.internal(e); }
		
	}
	
	public void sendVideoFrame(int _streamId, boolean _keyframe, int _width, int _height, int _size, DirectBuffer _data) {
		
		try {	
			if (_roomClient != null) {
				QObjMsg msg = new QObjMsg(ClientSocket.OP_STREAM_FRAME); // video frame
				msg.addUint64(_roomClient.userId);
				msg.addUint16(_streamId);
				msg.addBool(_keyframe);
				msg.addUint8(Vroom.MC_VP8);
				msg.addUint16(_width);
				msg.addUint16(_height);
				msg.addInt32(_size);
				// Copies _size bytes from the buffer's backing array, starting at its offset. The
				// caller must ensure the array holds at least that many bytes past the offset.
				msg.addBytes(_data.getRawArray(), _data.getRawArrayOffset(), _size);
				msg.finishMsg();
				_roomClient.sendNetworkMessage(msg);
			}
		}
		catch (IOException e) { Logmr.internal(e); }	
		
	}
	
	public void sendAudio(QObjMsg m, int _volume) {
	
		// The caller passes a message it has already built. The volume is only stored here for
		// getMicVolume.
		micVolume = _volume;
		if (_roomClient != null) _roomClient.sendNetworkMessage(m);
	}
	
	// -- callbacks from UI
	public void giveBitmapBack(VideoThread.BitmapMessage b) {
		// Returns a bitmap from the UI to the video thread.
		if (_videoThread != null) {
			Message msg = new Message();
			msg.what = ClientSocket.TMSG_RELEASE_BITMAP; // return bitmap to video thread
			msg.obj = b;
			_videoThread.sendThreadMesssage(msg);
		}
	}
	
	// ---------------------------------------------------
	
	public String getRoomName() {
		
		// Appends a fixed suffix to the room client's name, or returns a fixed title when no room
		// is open.
		return (_roomClient != null) ? _roomClient.getRoomName() + " - HP MyRoom" : "MyRoom";
	}
	
	public void getProfileImages(LinkedList<Long> userList) {
		if (_msClient != null) _msClient.getProfileImages(userList);
	}
	
	public UUID getCurrentContentItem() {
		return (_roomClient != null) ? _roomClient.getCurrentContentItem() : null;
	}
	
	public DBItem getItem(UUID itemId) {
		
		DBItem item = null;
		if (_roomClient != null)  {
			// A failed fetch is logged and returned as null, the same as having no room client.
			try { item = _roomClient.getItem(itemId);} catch (IOException e) { Logmr.internal(e); }
		}
		return item;
	}
	
	public void getSubItems(UUID _itemID, LinkedList<DBSubItem> _subitems) {
		
		if (_roomClient != null)  {
			try { _roomClient.getSubItems(_itemID, _subitems);} 
			catch (IOException e) { Logmr.internal(e); }
		}
	}
	
	public DBData getData(UUID _dataId, int _type, int _size) throws IOException {
		
		// Unlike getItem and getSubItems, an IOException here reaches the caller.
		return (_roomClient != null)  ? _roomClient.getData(_dataId, _type, _size) : null;
	}
	
	// ---------------------------------------------------
	
	public void onBadVersion(int commandId, int respcode) {
		
		// Drops the manager client so nothing more is sent to a server that rejected this version,
		// then shows a fixed out-of-date text.
		if (_msClient != null) {
			_msClient.terminate();
			_msClient = null;
		}
		String errMsg = application.getString(R.string.outOfDate);
		sendMessageToUI(ClientSocket.TMSG_ERROR_MSG, commandId, respcode, errMsg);
	}
	
	public void onEnterRoomInfo(
			RoomRecord roomRecord,
			long userId, 
			long eventId,
			byte[] encryptionKey,
			String esDNS,
			String esIPstr,
			String roomEntryToken,
			String _userName,
			UUID clientInstanceId,
			UUID logonToken,
			long imageTimeStamp)

	{
		// Pushes the real user id into the recorder, which got 0 at construction. A new RoomClient
		// replaces any earlier one without terminating it.
		if (recordAudio != null) recordAudio.userId = userId;
		_roomClient = new RoomClient(this, roomRecord);
		_roomClient.userId = userId;
		_roomClient.eventId = eventId;
		_roomClient.encryptionKey = encryptionKey;
		_roomClient.esDNS = esDNS;
		_roomClient.esIPstr = esIPstr;
		_roomClient.roomEntryToken = roomEntryToken;
		_roomClient.userName = _userName;
		_roomClient.clientInstanceId = clientInstanceId;
		_roomClient.logonToken = logonToken;
		_roomClient.imageTimeStamp = imageTimeStamp;
		
		String hostAddr = esDNS;
		// Prefers the DNS name and falls back to the IP string only when the name is empty; a null
		// esDNS would throw here.
		if (esDNS.isEmpty()) hostAddr = esIPstr;
		_roomClient.initialize(hostAddr, _port);
		
	}
	
	public void onEnterRoomSuccess()
	{
		// Keeps the latest room token for later pulled-in entries.
		if (_roomClient != null) oldRoomToken = _roomClient.roomToken;
		sendMessageToUI(ClientSocket.TMSG_MS_ENTER_ROOM_SUCCESS);
	}
	
	public void onEnterRoomError(int roomWindowId, short err) {
		
		// Keeps the attempt count running, so repeated failed entries move toward the reconnect
		// limit.
		turnOnReconnectMode(false);
		sendMessageToUI(ClientSocket.TMSG_MS_ENTER_ROOM_ERROR);
	}
	
	public void onSignInSuccess() throws IOException {
		// Clears the remembered reconnect room, so a fresh sign-in starts without a room to go
		// back to.
		setReconnectRoomId(-1);
		sendMessageToUI(ClientSocket.TMSG_SIGNIN_SUCCESS);
	}
	
	public void sendStatusAsOffline() throws IOException {
		_msClient.sendStatus(userId, ManagerClient.PresenceState_OfflineState, ManagerClient.UserMode_DoNotDisturbMode, "");
	}
		
	public void sendRoomListRequest() throws IOException {
		_msClient.sendGetRooms(true);
	}
	
	public void onRoomList(LinkedList<RoomRecord> rooms) {
		
		roomList = rooms;
		sendMessageToUI(ClientSocket.TMSG_ROOOM_LIST);
	}

	public void onLostMSConnection(boolean _wasConnected) {
		
		// The counter resets only when a live connection was lost. A failed connect attempt keeps
		// counting. arg1 tells the UI which case applied (1 = was connected).
		turnOnReconnectMode(_wasConnected);
		cleanForReconnect(true);
		sendMessageToUI(ClientSocket.TMSG_LOST_CONNECTION, !_wasConnected? 0 : 1, 0, null);
	}
	
	public void onLostRoomConnection(boolean wasConnected) {
		
		turnOnReconnectMode(wasConnected);
		cleanForReconnect(true);
		sendMessageToUI(ClientSocket.TMSG_MS_ENTER_ROOM_ERROR);
	}
	
	public void onLogonElsewhere() {
		
		sendMessageToUI(ClientSocket.TMSG_LOGON_ELSEWHERE);
	}
	
	public void onEjected(long me, long kickedBy) {
		
		// Only an ejection of this user is shown. The Person may be null if the ejecting user is
		// not in peopleList.
		if (me == getUserId()) {
			Person p = getUser(kickedBy);
			sendMessageToUI(ClientSocket.TMSG_EJECT, 0, 0, p);
		}
	}
	
	// -- room messages
	
	public void onAudioMessage(QObjMsg objMsg) {
		
		if (playAudio != null) {
			Message msg = new Message();
			msg.what = ClientSocket.TMSG_RECV_AUDIO; // incoming audio packet
			msg.obj = objMsg;
			playAudio.sendThreadMesssage(msg);
		}
	}
	
	public void rcv_VideoStart(int streamId, long ownerId, byte streamType, String ownerName, int vw, int vh) {
		
		Bundle b = new Bundle();
		b.putInt("streamId", streamId);
		b.putLong("ownerId", ownerId);
		b.putByte("streamType", streamType);
		b.putString("name", ownerName);
		b.putInt("width", vw);
		b.putInt("height", vh);
		
		if (_videoThread != null){
			// The video thread gets a clone and the UI gets the original, so neither shares a
			// Bundle.
			Object b2 = b.clone();
			Message msg2 = new Message();
			msg2.what = ClientSocket.TMSG_RECV_VIDEO_START;
			msg2.obj = b2;
			_videoThread.sendThreadMesssage(msg2);
		}
		
		sendMessageToUI(ClientSocket.TMSG_RECV_VIDEO_START, 0, 0, b);
		
	}
	
	public void rcv_VideoStop(int streamId, long ownerId, byte streamType) {
		
		rcv_VideoEnd(ClientSocket.TMSG_RECV_VIDEO_STOP, streamId, ownerId, streamType);
	}
	
	/**
	 * A stream's stop (120) or pause (144), handed on to the video thread and the UI alike.
	 */
	private void rcv_VideoEnd(int what, int streamId, long ownerId, byte streamType) {
		
		Bundle b = new Bundle();
		b.putInt("streamId", streamId);
		b.putLong("ownerId", ownerId);
		b.putByte("streamType", streamType);
		
		if (_videoThread != null){
			Bundle b2 = new Bundle();
			b2.putInt("streamId", streamId);
			b2.putLong("ownerId", ownerId);
			b2.putByte("streamType", streamType);
			Message msg2 = new Message();
			msg2.what = what;
			msg2.obj = b2;
			_videoThread.sendThreadMesssage(msg2);
		}
		
		
		sendMessageToUI(what, 0, 0, b);
	}
	
	public void rcv_VideoPause(int streamId, long ownerId, byte streamType) {
		
		rcv_VideoEnd(ClientSocket.TMSG_RECV_VIDEO_PAUSE, streamId, ownerId, streamType);
	}
	
	public void rcv_VideoFrame(QObjMsg objMsg) {
		
		if (_videoThread != null) {
			Message msg = new Message();
			msg.what = ClientSocket.TMSG_RECV_VIDEO_FRAME; // incoming video frame
			msg.obj = objMsg;
			_videoThread.sendThreadMesssage(msg);
		}
		
	}
	
	public void rcv_VideoNeedKeyFrame(QObjMsg objMsg) {
		
		sendMessageToUI(ClientSocket.TMSG_RECV_VIDEO_NEED_KEY, 0, 0, objMsg);
	}
	
	//--------------------------------------------------------
	// -- data services messages
	
	public void onDisplayData(DBItem dbitem) {
		sendMessageToUI(ClientSocket.TMSG_DISPLAY_DBITEM, 0, 0, dbitem);
	}

    public void onUpdateWhiteboardItem(DBData dbData) {
		sendMessageToUI(ClientSocket.TMSG_DISPLAY_DBDATA, 0, 0, dbData);
	}


	public void onAddContentSubItem(DBSubItem _subItem) {
		
		sendMessageToUI(ClientSocket.TMSG_SUBITEM_ADD, 0, 0, _subItem);
	}
	
	public void onContentSubitemsDownloaded(UUID _itemID) {
		
		sendMessageToUI(ClientSocket.TMSG_SUBITEMS_RECEIVED, 0, 0, _itemID);
	}
	
	public void onDeleteSubitem(UUID _subItemID) {
		
		sendMessageToUI(ClientSocket.TMSG_SUBITEM_DELETE, 0, 0, _subItemID);
	}

	public void onModifyContentSubitem(DBSubItem _subItem) {
		
		sendMessageToUI(ClientSocket.TMSG_SUBITEM_MODIFY, 0, 0, _subItem);
	}
	
	// -- RM

	// laser messages
	public void onLaserPointer(int _streamId, long _streamOwner, long _laserOwner, int _x, int _y, int _type) {
		
		// Lasers from users not in peopleList are ignored, and the UI is told only when
		// updateLaser returns a non-null laser.
		Person p = getUser(_laserOwner);
		if (p != null) {
			Person.Laser laser = p.updateLaser(_x, _y, _type, _streamId, _streamOwner);
			
			if (laser != null) {
				sendMessageToUI(ClientSocket.TMSG_LASER_PONTER, 0, 0, laser);
			}
		}
	}
	
	// HAND messages
	public void onHandUp(long uid) {

		// The user's own hand-up echo is ignored, since sendHandUp already set the local flag.
		if (uid != getUserId()) {
			Person p = getUser(uid);
			sendMessageToUI(ClientSocket.TMSG_HAND_UP, 0, 0, p);
		}
	}

	public void onHandDown(long uid) {
		
		
		// Clears the local flag when the server lowers this user's hand. The UI is told only if
		// the person is known.
		if (uid == getUserId()) isHandUp = false;
		Person p = getUser(uid);
		if (p != null) sendMessageToUI(ClientSocket.TMSG_HAND_DOWN, 0, 0, p);
	}
	
	public void onAllHandsDown() {
			
		isHandUp = false;
		sendMessageToUI(ClientSocket.TMSG_ALL_HANDS_DOWN);
	}
	
	// question messages
	public void onRecvQuestion(QuestionRecord question, boolean _update) {
		
		// Removing any entry with the same id first makes an update replace the old question
		// instead of duplicating it. In that case the UI also sees a delete before the add, and
		// arg1 is 1 for updates.
		onRecvDeleteQuestion(question.id);
		questionList.add(question);
		sendMessageToUI(ClientSocket.TMSG_ADD_QUESION, _update? 1 : 0, 0, question);
	}
	
	public void onRecvDeleteQuestion(UUID questionId) {

		for (QuestionRecord q : questionList) {
			if (q.id.equals(questionId)) {
				// Breaking right after remove is required: continuing the for-each after a removal
				// would throw ConcurrentModificationException. Only the first match is removed.
				questionList.remove(q);
				sendMessageToUI(ClientSocket.TMSG_DEL_QUESION, 0, 0, questionId);
				break;
			}
		}
	}
	
	public void deleteAllQuestions() {
		
		questionList.clear();
		sendMessageToUI(ClientSocket.TMSG_DEL_ALL_QUESIONS);
	}

	// ----- chat messages
	public void onRecvTextNotes(byte[] data, int curPos) {

		// Passes the raw bytes with the position in arg1; the notes are not parsed here.
		sendMessageToUI(ClientSocket.TMSG_NOTES, curPos, 0, data);
	}
	
	public void onChatLine(ChatRecord chatRecord) {
		chatList.add(chatRecord);
		sendMessageToUI(ClientSocket.TMSG_CHAT_LINE, 0, 0, chatRecord);
	}
	
	public void onChatBulk() {
		
		sendMessageToUI(ClientSocket.TMSG_CHAT_BULK);
	}
	
	public void onDeleteChatHistory() {
		
		chatList.clear();
		sendMessageToUI(ClientSocket.TMSG_CHAT_DELETE_ALL);
	}
	
	public void onBuddyTyping(String buddyName) {

		sendMessageToUI(ClientSocket.TMSG_CHAT_USER_TYPING, 0, 0, buddyName);
	}
	
	public void onProfileImage(long userId, Bitmap bitmap) {
		
		Person p = getUser(userId);
		if (p != null) {
			p._profileImage = bitmap;
			sendMessageToUI(ClientSocket.TMSG_USER_PROFILE_IMAGE, 0, 0, p);
		}
	}
	
	public void onRoomSettings() {
		
		sendMessageToUI(ClientSocket.TMSG_ROOM_SETTINGS);
	}
	
	
	
	// ---------------------------------------------------
	// -- people
	
	public Bitmap getUserProfileImage(long userId) {
		
		Person p = getUser(userId);
		return (p != null)? p._profileImage : null; 
	}
	
	public Person getUser(long userId) {
		
		// Linear search that returns the first Person with a matching id, or null.
		for (Person p : peopleList) { if (p._userId == userId) return p; }
		return null;
	
	}	
	
	public Person getCurrentUser() {
		final long uid = getUserId();
		return getUser(uid);
	}
	
	public void addUser(Person person) {
		
		peopleList.add(person);
		sendMessageToUI(ClientSocket.TMSG_ADD_USER, 0, 0, person);
	}
	
	public void delUser(long buddyId) {
		
		int idx = 0;
		// Tracks an index beside the iterator and removes by that index. It stops at the first
		// match, so only one entry with the id is removed.
		for (Iterator<Person> iter = peopleList.iterator(); iter.hasNext(); ) {
			Person buddy = iter.next();
			if (buddy._userId == buddyId) {
				Person p = peopleList.remove(idx);
				if (p != null) sendMessageToUI(ClientSocket.TMSG_DEL_USER, 0, 0, p);
				break; 
			}
			idx++;
		}
	}	
	
	// ---------------------------------------------------
	
	public void leaveRoom() {
	
	}
	
	// ---------------------------------------------------
	
	
	public void onEventInfo() {
		
		sendMessageToUI(ClientSocket.TMSG_EVENT_INFO);
	}
	
	public void onBuddiesChanged() {
		
		// Requests profile images for everyone now in peopleList; the replies arrive through
		// onProfileImage.
		LinkedList<Long> userIds = new LinkedList<Long>();
		for (Person p: peopleList) userIds.add(p._userId);
		getProfileImages(userIds);
	}
	
	public void onRequestEnterRoom(long roomId, byte roomType, int _enterType, long _requestingUser, boolean _pulledIntoRoom) {

		sendMessageToUI(ClientSocket.TMSG_ROOM_INVITE, 0, 0, new InviteInfo(roomId, _requestingUser));
	}
	
	public void sendPulledInEnterRoom(long roomId, long requestingUser) throws IOException {
		
		_msClient.sendPulledInEnterRoom(0, requestingUser, roomId, oldLogonToken, oldRoomToken);
	}

	public void sendZippedLogData(byte [] zippedLogData) throws IOException {
		
		_msClient.sendZippedLogData(zippedLogData);	
	}
	
	public void sendGetRoomTree() throws IOException {
		
		_roomClient.getRoomTree();
	}
	
	public void onMoveToRoom(long initiatingUserId, String initiatingUserName, long sourceRoomId, long targetRoomId, String targetRoomName, byte assignedMeetingRole) throws IOException {

		// Clears the old room but keeps the manager client, because it is used right away to enter
		// the target room.
		cleanForReconnect(true);
		_msClient.sendMovedEnterRoom(0, initiatingUserId, targetRoomId, assignedMeetingRole);
	}
	
	// ---------------------------------------------------
	// -- audio
	
	private int _audioPacketId = 0;
	
	/**
	 * Per-instance counter for outgoing audio packets, starting at 1 on the first call.
	 */
	public int getNextPacketId() {
		_audioPacketId++;
		if (_audioPacketId >= 0x100000000L) _audioPacketId = 0;
		return(_audioPacketId);
	}

}
