/*
 * Runs the client side of the manager-server protocol. initialize starts a ClientSocket on its own
 * thread with this object as its receiver. Socket events and decoded server messages come back as
 * Android Messages to ManagerClientHandler, which routes them by what and opcode to the rcv_
 * methods. Connecting runs as a chain: socket ready sends a valid-link probe, the echoed probe
 * sends the handshake, and a successful handshake starts a logon by key or by email. A successful
 * logon stores the logon token, which every later request carries first. Each request writes its
 * fields in a fixed order and calls finishMsg before sending, and each rcv_ method must read the
 * server's fields in the exact order they were written.
 */
package com.hp.myroom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.hp.myroom.util.Constants;
import com.hp.myroom.util.DeviceInfo;
import com.hp.myroom.util.Logmr;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedList;
import java.util.UUID;

public class ManagerClient implements MessageReceiver
{
	/**
	 * PLATFORM and CLIENTTYPE identify this client in the handshake, both logon requests and the
	 * log upload, and COMMAND_ID is sent as the command id of every request.
	 */
	public static final byte PLATFORM = 8;
	private static final byte CLIENTTYPE = 9;
	public static final short COMMAND_ID = 0;
	/**
	 * The room window id that onLogonOk uses when a guest user enters by key.
	 */
	public static final int ROOM_WINDOW_ID = 0;
	public static final int CUSTOM_OP_START = 5000;
	public static final int CUSTOM_OP_IMAGE = CUSTOM_OP_START+1;

	/**
	 * Byte codes for the state and mode arguments of sendStatus.
	 */
	public static byte PresenceState_PresentState = 0;
	public static byte PresenceState_AFKstate = 1;
	public static byte PresenceState_OfflineState = 2;

	public static byte UserMode_AvailableMode = 0;
	public static byte UserMode_AwayMode = 1;
	public static byte UserMode_DoNotDisturbMode = 2;

	enum ContactImageType
	{
	    ProfileImageType,
	    PresenceImageType
	};

	private Vroom vroom = null;
	private Handler gHandler = null;
	private ClientSocket _managerSocket = null;
	/**
	 * Starts as a random id for this instance and is replaced by the id the server returns in a
	 * logon success or pre-auth response.
	 */
	public UUID _clientInstanceId = UUID.randomUUID();
	/**
	 * Stays the zero UUID until rcv_OP_LOGON_SUCCESS stores the server's token, and
	 * sendZippedLogData picks its unauthenticated upload form while it is still that value.
	 */
	public UUID _logonToken = new UUID(0, 0);
	/**
	 * Read from the logon success and passed on to onEnterRoomInfo when a room is entered.
	 */
	public long _imageTimeStamp = 0;
	
	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper, so the client must
	 * be built on a thread that has one, and every rcv_ method then runs on that thread.
	 */
	public ManagerClient()
    {
		gHandler = new ManagerClientHandler(this);
    }
	
	/**
	 * The receiver and target are set before the thread starts, so the socket can report from its
	 * first event; a second call replaces the field without stopping the earlier socket.
	 */
	public void initialize(Vroom _vroom, String ip, int port)
    {
		vroom = _vroom;
		_managerSocket = new ClientSocket();
		_managerSocket.setMessageReceiver(this);
		_managerSocket.setTarget(ip, port);
		new Thread(_managerSocket).start();
    }

	/**
	 * Clearing vroom first makes the handler drop any messages still queued for this client.
	 */
	public void terminate()
    {
    	vroom = null;
    	if (_managerSocket != null)
    	{
			_managerSocket.terminate();
			_managerSocket = null;
    	}
    }

	public void sendThreadMesssage(Message m)
	{
		gHandler.sendMessage(m);
	}
	
	/**
	 * Delayed delivery goes through the same handler, so delayed messages also arrive on the
	 * constructing thread.
	 */
	@Override
	public void postThreadMessage (Message m, int _delay_ms) 
	{
		if (gHandler != null)
			gHandler.sendMessageDelayed(m, _delay_ms);
	}
	
	
	/**
	 * Static and holding only a weak reference, so messages still queued do not keep a terminated
	 * client from being collected.
	 */
	private static class ManagerClientHandler extends Handler 
	{
        private final WeakReference<ManagerClient> theClient;
        public ManagerClientHandler(ManagerClient client) 
        {
            theClient = new WeakReference<ManagerClient>(client);
        }

        @Override
        public void handleMessage(Message msg) 
        {
            ManagerClient c = theClient.get();
            // Network messages are logged below by opcode instead of by what.
            if (msg.what != ClientSocket.TMSG_QOBJMSG)
            	Logmr.d(Constants.LOGCAT_NETWORK, "Receive: " + Integer.toString(msg.what));
            // Messages are dropped once the client was collected or terminate cleared vroom.
            if (c != null && c.vroom != null)
            {
	            try 
	            {
					// true marks a connection that dropped after it was up, false one that was
					// never made.
					if (msg.what == ClientSocket.TMSG_LOST_CONNECTION)
					{
						c.vroom.onLostMSConnection(true);
					}
					else
					if (msg.what == ClientSocket.TMSG_CANT_CONNECT)
					{
						c.vroom.onLostMSConnection(false);
					}
					else
					if (msg.what == ClientSocket.TMSG_SOCKET_READY)
					{
						// First step of the connect chain: an empty valid-link probe. The server's
						// echo arrives as OP_IS_VALID_LINK and triggers the handshake.
						QObjMsg m = new QObjMsg(ClientSocket.OP_IS_VALID_LINK);
						m.finishMsg();
						c._managerSocket.sendNetworkMessage(m);
					}
					else
					if (msg.what == ClientSocket.TMSG_DO_ACK)
					{
			        	// A new Message is built because the one being dispatched is still in use
			        	// and Android refuses to send it again; this bounces the ack request to
			        	// the socket's own thread.
			        	Message tmsg = new Message();
			        	tmsg.what = ClientSocket.TMSG_DO_ACK;
			        	c._managerSocket.sendThreadMesssage(tmsg);
					}
					else
	            	if (msg.what == ClientSocket.TMSG_QOBJMSG)
	            	{
	                    QObjMsg objMsg = (QObjMsg)msg.obj;
	                    Logmr.d(Constants.LOGCAT_NETWORK, "ReceiveOP: " + objMsg.opcode);
	                    
	                    // Opcodes not listed here are ignored after being logged.
	                    switch (objMsg.opcode)
	                    {
	                    case ClientSocket.OP_USER_INFO_CHANGED:
	                    	c.rcv_OP_USER_INFO_CHANGED(objMsg);
	                    	break;
	                    	
	                    case ClientSocket.OP_CREATE_ROOM_KEY_RESP:
	                    	c.rcv_OP_CREATE_ROOM_KEY_RESP(objMsg);
	                    	break;
	                    	
	                    case ClientSocket.OP_LOGON_SUCCESS:
	                    	c.rcv_OP_LOGON_SUCCESS(objMsg);
	                    	break;

	                    case ClientSocket.OP_LOGON_ELSEWHERE:
	                    	c.rcv_OP_LOGON_ELSEWHERE(objMsg);
	                    	break;

	                    case ClientSocket.OP_RECEIVE_ROOM_INVITE:
	                    	c.rcv_OP_RECEIVE_ROOM_INVITE(objMsg);
	                    	break;
	                    	
	                    case ClientSocket.OP_MS_ENTER_ROOM_RESPONSE:
	                    	c.rcv_OP_MS_ENTER_ROOM_RESPONSE(objMsg);
	                    	break;

	                    case ClientSocket.OP_MS_ENTER_ROOM_REFUSED:
	                    	c.rcv_OP_MS_ENTER_ROOM_REFUSED(objMsg);
	                    	break;

	                    case ClientSocket.OP_RESPONSE:
	                    	c.rcv_OP_RESPONSE(objMsg);
	                    	break;

	                    case ClientSocket.OP_PRE_AUTH_RESPONSE:
	                    	c.rcv_OP_PRE_AUTH_RESPONSE(objMsg);
	                    	break;

	                    case ClientSocket.OP_IS_VALID_LINK:
	                    	c.rcv_OP_IS_VALID_LINK();
	                    	break;

	                    case ClientSocket.OP_GET_ROOM_LIST_RESPONSE:
	                    	c.rcv_OP_GET_ROOM_LIST_RESPONSE(objMsg);
	                    	break;
	                    case ClientSocket.OP_GET_PRESENCE_INFO_RESP:
                        	c.rcv_OP_GET_PRESENCE_INFO_RESP(objMsg);
	                    	break;
	                    case ClientSocket.OP_HANDSHAKE_RESP:
	                    	c.rcv_OP_HANDSHAKE_RESP(objMsg);
	                    	break;
	                    case ClientSocket.OP_PROFILE_IMAGE_RESPONSE:
	                    	c.rcv_OP_PROFILE_IMAGE_RESPONSE(objMsg);
	                    	break;
						}
					}
				} 
	            catch (IOException e) 
	            {
					Logmr.internal(e);
				}
            }
            
        }
    }
	
	/**
	 * Sends the handshake that answers the server's echo of the valid-link probe; its reply is
	 * handled by rcv_OP_HANDSHAKE_RESP.
	 */
	public void rcv_OP_IS_VALID_LINK() throws IOException
	{
		if (_managerSocket != null)
		{
			QObjMsg msg = new QObjMsg(ClientSocket.OP_HANDSHAKE);
			msg.addUuid(_clientInstanceId);
			msg.addInt16(COMMAND_ID);
			msg.addByte((byte)0);
			msg.addByte(CLIENTTYPE);
			msg.addByte(PLATFORM);
			msg.addString(ServerIdentifier.getVersion());
            msg.finishMsg();
            _managerSocket.sendNetworkMessage(msg);
		}
	}
	
	/**
	 * Maps the app language to the server's form before asking for the room list: "zh" becomes
	 * "zh-cn", "zh_zho" becomes "zh-tw", and any other code is sent unchanged.
	 */
	public void sendGetRooms(boolean _force) throws IOException
	{
		String theLang = vroom.lang;
		if(theLang.compareTo("zh")==0)
		{
			theLang = "zh-cn";
		}
		else
		{
			if(theLang.compareTo("zh_zho")==0)
			{
				theLang = "zh-tw";
			}
		}
		QObjMsg msg = new QObjMsg(ClientSocket.OP_GET_ROOM_LIST);
		msg.addUuid(_logonToken);
		msg.addUint64(vroom.userId);
		msg.addUint16(COMMAND_ID);
		msg.addString(theLang);
		msg.finishMsg();
		_managerSocket.sendNetworkMessage(msg);
	}

	/**
	 * Reads a count and then that many room records, sorts them by RoomRecord's natural order and
	 * hands the list to vroom; a count of 0 yields an empty list.
	 */
	public void rcv_OP_GET_ROOM_LIST_RESPONSE(QObjMsg _msg)
	{
		if (vroom != null)
		{
			@SuppressWarnings("unused")
			long instanceId = _msg.readInt64();
			@SuppressWarnings("unused")
			int comId = _msg.readUint16();
			int count = _msg.readUint16();
			LinkedList<RoomRecord> rooms = new LinkedList<RoomRecord>();
			for (int i = 0; i < count; i++)
			{
				RoomRecord r = new RoomRecord();
				r.recv(_msg);
				rooms.add(r);
			}
			Collections.sort(rooms);
			vroom.onRoomList(rooms);
		}
	}

	/**
	 * A response code of 0 continues the connect chain with a logon by key for a guest user or by
	 * email otherwise; any other code reports the command id and code as a bad version.
	 */
	public void rcv_OP_HANDSHAKE_RESP(QObjMsg _objMsg)
	{
		@SuppressWarnings("unused")
		UUID instanceId = _objMsg.readUuid();
		int commandId = _objMsg.readUint16();
		int respcode = _objMsg.readUint16();
		if (respcode == 0)
		{
			if (vroom != null)
			{
				if (vroom.isUnauthenticatedUser)
				{
					onEnterRoomByKey();
				}
				else
				{
					onSignIn();
				}
			}
		}
		else
		{
			if (vroom != null)
			{
				vroom.onBadVersion(commandId, respcode);
			}
		}
	}

	/**
	 * Besides storing the new instance id, token, user id, name and image time stamp, it copies
	 * the token to vroom.oldLogonToken, which later enter-room requests send back.
	 */
	public void rcv_OP_LOGON_SUCCESS(QObjMsg _objMsg)
	{
		if (vroom != null)
		{
			_clientInstanceId = _objMsg.readUuid();
			@SuppressWarnings("unused")
			int commID = _objMsg.readUint16();
			_logonToken = _objMsg.readUuid();
			vroom.userId = _objMsg.readUint64();
			vroom.userName = _objMsg.readString();
			@SuppressWarnings("unused")
			String presence = _objMsg.readString();
			_imageTimeStamp = _objMsg.readInt64();
			// Must come before onLogonOk, because a guest's enter-by-key request sends this old
			// token.
			vroom.oldLogonToken = _logonToken;
			onLogonOk();
		}
	}

	public void rcv_OP_LOGON_ELSEWHERE(QObjMsg _objMsg)
	{
		if (vroom != null)
			vroom.onLogonElsewhere();
	}
	
	/**
	 * Reads the room grant: room and event ids, a 32-byte encryption key, room name, role, the
	 * endpoint name and address, an entry token, a counted list of permission bytes and then the
	 * room settings, which yield the owner name. All of it is passed with the stored logon data to
	 * onEnterRoomInfo.
	 */
	public void rcv_OP_MS_ENTER_ROOM_RESPONSE(QObjMsg _objMsg)
	{
		if (vroom != null)
		{
			byte [] encryptionKey = new byte[32];
			@SuppressWarnings("unused")
			long instID = _objMsg.readUint64();
			@SuppressWarnings("unused")
			int commandID = _objMsg.readUint16();
			@SuppressWarnings("unused")
			int roomWindowId = _objMsg.readInt32();
			long roomId = _objMsg.readUint64();
			long EventID = _objMsg.readUint64();
			_objMsg.readBytes(encryptionKey, 32);
			String defaultRoomName = _objMsg.readString();
			byte meetingRole = _objMsg.readByte();
			String esDNS = _objMsg.readString();
			String esIPstr = _objMsg.readString();
			String roomEntryToken = _objMsg.readString();
			byte permissionCount = _objMsg.readByte();
			byte [] permission = new byte[permissionCount];
			// With a count of 0 no permission bytes follow, and the empty array is still checked
			// for the quick-key permission.
			if (permissionCount > 0)
				_objMsg.readBytes(permission, permissionCount);
			boolean permQuickKeyCreate = RoomRecord.hasQuickKey(permission);
			String ownerName = RoomRecord.readSettingsAndCheckForOwner(_objMsg);
			RoomRecord roomRecord = new RoomRecord(roomId, defaultRoomName, meetingRole, ownerName, permQuickKeyCreate);
			vroom.onEnterRoomInfo( roomRecord, vroom.userId, EventID, encryptionKey, esDNS, esIPstr, roomEntryToken, vroom.userName,  _clientInstanceId, _logonToken, _imageTimeStamp);
		}
	}

	/**
	 * Only the room window id and error code are reported; the user and room ids are read just to
	 * reach them.
	 */
	private void rcv_OP_MS_ENTER_ROOM_REFUSED(QObjMsg _msg)
	{
		@SuppressWarnings("unused")
		long userID = _msg.readUint64();
		@SuppressWarnings("unused")
		long roomID = _msg.readUint64();
		int roomWindowId = _msg.readInt32();
		short err = _msg.readInt16();
		vroom.onEnterRoomError(roomWindowId, err);
	}
	
	/**
	 * Tells vroom that another user asks this user into a room, and whether that is a takeover.
	 */
	private void rcv_OP_RECEIVE_ROOM_INVITE(QObjMsg _msg)
	{
		@SuppressWarnings("unused")
		long userID = _msg.readUint64();
		@SuppressWarnings("unused")
		int commandID = _msg.readUint16();
		long roomId = _msg.readUint64();
		long requestingUserId = _msg.readUint64();
		byte requesterType = _msg.readByte();
		boolean takeOver = _msg.readBool();
		vroom.onRequestEnterRoom(roomId, requesterType, 0, requestingUserId, takeOver);
	}

	/**
	 * A time stamp of 0 means the user has no image, and then no image fields are read. Otherwise
	 * the image is passed on only when its size is between 1 and Integer.MAX_VALUE bytes and
	 * BitmapFactory can decode it; in every other case it is dropped.
	 */
	public void rcv_OP_PROFILE_IMAGE_RESPONSE(QObjMsg _objMsg)
	{
		if (vroom != null)
		{
			@SuppressWarnings("unused")
			long userId = _objMsg.readUint64();
			@SuppressWarnings("unused")
			int comId = _objMsg.readUint16();
			long profileId = _objMsg.readUint64();
			long timeStamp = _objMsg.readUint64();
			if (timeStamp > 0) // user has an image.
			{
				@SuppressWarnings("unused")
				byte imageType = _objMsg.readByte();
				@SuppressWarnings("unused")
				byte isUploadPicture = _objMsg.readByte();

				long imageSize = _objMsg.readUint32();
				if (imageSize > 0 && imageSize <= Integer.MAX_VALUE)
				{
					byte[] data = new byte[(int)imageSize];
					_objMsg.readBytes(data, (int)imageSize);
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); 
					if (bitmap != null)
					{
						vroom.onProfileImage(profileId, bitmap);
					}
				}
			}
		}
	}

	/**
	 * Generic server response: the command code and error id go to vroom.onError, and the other
	 * fields are skipped.
	 */
	public void rcv_OP_RESPONSE(QObjMsg _objMsg)
	{
		@SuppressWarnings("unused")
		long ts = _objMsg.readInt64();
		@SuppressWarnings("unused")
		int cmdId = _objMsg.readUint16();
		int comCode = _objMsg.readUint16();
		int errId = _objMsg.readUint16();
		vroom.onError(comCode, errId);
	}
    
	public void rcv_OP_GET_PRESENCE_INFO_RESP(QObjMsg _objMsg)
    {
    }
	
	/**
	 * The pre-auth reply also replaces the client instance id before reporting its code and error
	 * id through onError.
	 */
	public void rcv_OP_PRE_AUTH_RESPONSE(QObjMsg _objMsg)
	{
		if (vroom != null)
		{
			_clientInstanceId = _objMsg.readUuid();
			@SuppressWarnings("unused")
			int commID = _objMsg.readUint16();
			int comCode = _objMsg.readUint16();
			int errId = _objMsg.readUint16();
			vroom.onError(comCode, errId);
		}
	}
	
	/**
	 * Answer to sendGetRoomKey: the room id, key type and key string go to vroom.onQuickKey.
	 */
	private void rcv_OP_CREATE_ROOM_KEY_RESP(QObjMsg _msg)
	{
		@SuppressWarnings("unused")
		long userID = _msg.readUint64();
		@SuppressWarnings("unused")
		int commandID = _msg.readUint16();
		long rid = _msg.readUint64();
		byte keytype = _msg.readByte();
		String roomKey = _msg.readString();
		vroom.onQuickKey(rid, roomKey, keytype);
	}

	/**
	 * Buddy changes go to vroom, room or room-access changes re-request the room list, and other
	 * change kinds are ignored; the catch is needed because sendGetRooms throws.
	 */
	private void rcv_OP_USER_INFO_CHANGED(QObjMsg _msg)
	{
		@SuppressWarnings("unused")
		long userId = _msg.readUint64();
		byte whatChanged = _msg.readByte();

		try
		{
			switch (whatChanged)
			{
			case ClientSocket.UIChangedBuddies:
				vroom.onBuddiesChanged();
				break;
			case ClientSocket.UIChangedRooms:
			case ClientSocket.UIChangedRoomAccess:
				sendGetRooms(true);
				break;
			}
		} catch (Exception e)
		{
			Logmr.internal(e);
		}
	}

	/**
	 * Called after a successful handshake for a guest user.
	 */
	public void onEnterRoomByKey()
	{
		if (vroom != null)
		{
			try
			{
				sendLogonBykey(vroom.roomKey, vroom.userName, vroom.lang);
			} catch (IOException e)
			{
				Logmr.internal(e);
			}
		}
	}
	
	/**
	 * Called after a successful handshake for a signed-up user; the reply is OP_LOGON_SUCCESS or
	 * an error response.
	 */
	public void onSignIn()
	{
		if (vroom != null)
		{
			try
			{
				sendLogonByEmail(vroom.userEmail, vroom.userPassword);
			} catch (IOException e)
			{
				Logmr.internal(e);
			}
		}
	}
	
	/**
	 * Asks for the profile images of the listed user ids; an empty list sends nothing, and the
	 * replies arrive as OP_PROFILE_IMAGE_RESPONSE.
	 */
	public void getProfileImages(LinkedList<Long> userList)
	{
		if (vroom != null)
		{
			if (_managerSocket != null)
			{
				int count = userList.size();
				if (count < 1)
					return;
				QObjMsg msg;
				try
				{
					msg = new QObjMsg(ClientSocket.OP_PROFILE_IMAGE_REQUEST);
					msg.addUuid(_logonToken);
					msg.addUint64(vroom.userId);
					msg.addUint16(COMMAND_ID);
					msg.addUint8(0); // only profile image
					msg.addUint32(count);
					for (int i = 0; i < count; i++)
					{
						msg.addUint64(userList.get(i));
					}
					msg.finishMsg();
				} catch (IOException e)
				{
					Logmr.internal(e);
					return;
				}
				_managerSocket.sendNetworkMessage(msg);
			}
		}
	}
	
	/**
	 * Logon request for a guest entering by room key; it also carries the local address constant
	 * and the current logon token.
	 */
	public void sendLogonBykey(String _key, String _name, String _lang) throws IOException
	{
		if (vroom != null)
		{
			if (_managerSocket != null)
			{
				String ipString = Constants.LOCAL_IP;
				QObjMsg msg = new QObjMsg(ClientSocket.OP_LOGON_KEY);
				msg.addUuid(_clientInstanceId);
				msg.addInt16(COMMAND_ID);
				msg.addString(vroom.roomKey);
				msg.addString(vroom.userName);
				msg.addString(_lang);
				msg.addByte(CLIENTTYPE);
				msg.addByte(PLATFORM);
				msg.addString(ServerIdentifier.getVersion());
				msg.addString(ipString);
				msg.addUuid(_logonToken);
				msg.finishMsg();
				_managerSocket.sendNetworkMessage(msg);
			}
		}
	}

	/**
	 * Logon request for a signed-up user; it adds the device's hardware id to the credentials.
	 */
	public void sendLogonByEmail(String _email, String _pwd) throws IOException
	{
		String ipString = Constants.LOCAL_IP;
		String hardwareToken = DeviceInfo.getHardwareID(vroom.getApp().getApplicationContext());
		QObjMsg msg = new QObjMsg(ClientSocket.OP_LOGON_EMAIL_V2);
		msg.addUuid(_clientInstanceId);
		msg.addInt16(COMMAND_ID);
		msg.addString(_email);
		msg.addString(_pwd);
		msg.addByte(CLIENTTYPE);
		msg.addByte(PLATFORM);
		msg.addString(ServerIdentifier.getVersion());
		msg.addString(ipString);
		msg.addString(hardwareToken);
		msg.addUuid(_logonToken);
		msg.finishMsg();
		_managerSocket.sendNetworkMessage(msg);
	}

	/**
	 * Last step of the connect chain: a guest goes straight into its room by key, and a signed-up
	 * user is told that sign-in succeeded.
	 */
	public void onLogonOk()
	{
		if (vroom != null)
		{
			try
			{
				if (vroom.isUnauthenticatedUser)
					sendEnterByKey(ROOM_WINDOW_ID, vroom.roomKey);
				else
					vroom.onSignInSuccess();
			} catch (IOException e)
			{
				Logmr.internal(e);
			}
		}
	}

	/**
	 * Sends the quick key together with the old logon and room tokens held by vroom; the reply is
	 * an enter-room response or a refusal.
	 */
	public void sendEnterByKey(int _roomWindowId, String _key) throws IOException
	{
		if (vroom != null)
		{
			QObjMsg msg = new QObjMsg(ClientSocket.OP_ENTER_BY_QUICK_KEY);
			msg.addUuid(_logonToken);
			msg.addUint64(vroom.userId);
			msg.addUint16(COMMAND_ID);
			msg.addUint32(_roomWindowId);
			msg.addString(_key);
			msg.addUuid(vroom.oldLogonToken);
			msg.addUuid(vroom.oldRoomToken);
			msg.finishMsg();
			_managerSocket.sendNetworkMessage(msg);
		}
	}

	/**
	 * Enters a room by id; apart from the room id, the fields match sendEnterByKey.
	 */
	public void sendEnterRoom(int _roomWindowId, long _roomId) throws IOException
	{
		QObjMsg msg = new QObjMsg(ClientSocket.OP_ENTER_ROOM_V2);
		msg.addUuid(_logonToken);
		msg.addUint64(vroom.userId);
		msg.addUint16(COMMAND_ID);
		msg.addUint32(_roomWindowId);
		msg.addUint64(_roomId);
		msg.addUuid(vroom.oldLogonToken);
		msg.addUuid(vroom.oldRoomToken);
		msg.finishMsg();
		_managerSocket.sendNetworkMessage(msg);
	}

	/**
	 * Asks the server for a key to the given room; the answer is handled by
	 * rcv_OP_CREATE_ROOM_KEY_RESP.
	 */
	public void sendGetRoomKey(long _roomId) throws IOException
	{
		byte keytype = 0x01;
		QObjMsg msg = new QObjMsg(ClientSocket.OP_CREATE_ROOM_KEY);

		msg.addUuid(_logonToken);
		msg.addUint64(vroom.userId);
		msg.addUint16(COMMAND_ID);
		msg.addUint64(_roomId);
		msg.addByte(keytype);
		msg.finishMsg();
		_managerSocket.sendNetworkMessage(msg);
	}

	/**
	 * Enters a room after being moved by another user, naming that user and the resulting role.
	 */
	public void sendMovedEnterRoom(int _roomWindowId, long _gracefulKickerId, long _roomId, byte _resultRole) throws IOException
	{
		QObjMsg msg = new QObjMsg(ClientSocket.OP_MOVED_ENTER_ROOM);
		msg.addUuid(_logonToken);
		msg.addUint64(vroom.userId);
		msg.addUint16(COMMAND_ID);
		msg.addUint32(_roomWindowId);
		msg.addUint64(_gracefulKickerId);
		msg.addUint64(_roomId);
		msg.addByte(_resultRole);
		msg.addUuid(vroom.oldLogonToken);
		msg.addUuid(vroom.oldRoomToken);
		msg.finishMsg();
		_managerSocket.sendNetworkMessage(msg);
	}

	/**
	 * When mode is UserMode_AvailableMode the status text is sent as an empty string whatever the
	 * caller passed.
	 */
	public void sendStatus(long pid, byte state, byte mode, String statusMessage) throws IOException
	{
		QObjMsg msg = new QObjMsg(ClientSocket.OP_AFK_STATUS);
		msg.addUint64(pid);
		msg.addByte(state);
		msg.addByte(mode);
		msg.addString(mode==UserMode_AvailableMode ? "" : statusMessage);
		msg.finishMsg();
		_managerSocket.sendNetworkMessage(msg);
	}

	/**
	 * Like sendMovedEnterRoom, but the old tokens come from the caller instead of vroom and no
	 * role is sent.
	 */
	public void sendPulledInEnterRoom(int _roomWindowId, long _gracefulKickerId, long _roomId, UUID _oldLogonToken, UUID _oldRoomToken) throws IOException
	{
		QObjMsg msg = new QObjMsg(ClientSocket.OP_PULLED_INTO_ROOM_ENTER);
		msg.addUuid(_logonToken);
		msg.addUint64(vroom.userId);
		msg.addUint16(COMMAND_ID);
		msg.addUint32(_roomWindowId);
		msg.addUint64(_gracefulKickerId);
		msg.addUint64(_roomId);
		msg.addUuid(_oldLogonToken);
		msg.addUuid(_oldRoomToken);
		msg.finishMsg();
		_managerSocket.sendNetworkMessage(msg);
	}

	/**
	 * Before logon the upload is sent with only the instance id; after logon it carries the token,
	 * user id and name. Both forms then add the host name, client type, platform, version, a
	 * format byte and the length-prefixed data. getLocalHost failing throws an IOException to the
	 * caller.
	 */
	public void sendZippedLogData(byte[] zippedData) throws IOException
	{
		QObjMsg msg;
		if (_logonToken.equals(new UUID(0,0)))
		{
			msg = new QObjMsg(ClientSocket.OP_UPLOAD_CAB_NO_AUTH);
			msg.addUuid(_clientInstanceId);
			msg.addUint16(COMMAND_ID);
		}
		else
		{
			msg = new QObjMsg(ClientSocket.OP_UPLOAD_CAB_V2);
			msg.addUuid(_logonToken);
			msg.addUint64(vroom.userId);
			msg.addUint16(COMMAND_ID);
			msg.addString(vroom.userName);
		}
		msg.addString(InetAddress.getLocalHost().getHostName());
		msg.addByte(CLIENTTYPE);
		msg.addByte(PLATFORM);
		msg.addString(ServerIdentifier.getVersion());
		msg.addByte((byte)'f');
		msg.addUint32(zippedData.length);
		msg.addBytes(zippedData, 0, zippedData.length);
		msg.finishMsg();
		_managerSocket.sendNetworkMessage(msg);
	}
	
	/**
	 * Uses the instance id rather than the logon token, so a reset can be requested before logon.
	 */
	public void sendForgotPassword(String email) throws IOException
	{
		QObjMsg msg = new QObjMsg(ClientSocket.OP_RESET_PWD_V2);
		msg.addUuid(_clientInstanceId);
		msg.addUint16(COMMAND_ID);
		msg.addString(email);
		msg.finishMsg();
		_managerSocket.sendNetworkMessage(msg);
	}

};
