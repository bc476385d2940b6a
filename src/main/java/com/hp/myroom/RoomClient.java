/*
 * Runs one client session against a room server. initialize starts a TCP ClientSocket on its own
 * thread and a repeating 5000 ms timer. Every socket event and every decoded network message comes
 * back through MessageReceiver into one Android Handler, so handleMessage runs them all on the
 * handler's thread. Once the TCP link is ready, the client sends a link check; the server's echo
 * of it triggers the enter-room request, and the enter-room reply opens a UDP socket for pings and
 * audio. Each incoming opcode is decoded by a rcv_ method that reads its fields in wire order and
 * passes them to the parent Vroom. Content items, subitems and data blobs are cached here and
 * fetched on a miss, with replies arriving later through onContent.
 */
package com.hp.myroom;

import android.os.Handler;
import android.os.Message;

import com.hp.myroom.questionManager.QuestionRecord;
import com.hp.myroom.util.DeviceInfo;
import com.hp.myroom.util.Logmr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Handler.Callback makes this class the target of its own Handler; MessageReceiver is the
 * interface the sockets use to post their events back to it.
 */
public class RoomClient implements Handler.Callback, MessageReceiver {

    public int		videoFramesReceived;
    /**
     * Sent in the enter-room request and the room-exit message, copied into the UDP socket, and
     * used as the ejected user for OP_EJECT_ALL. It must be set before the TCP link becomes ready,
     * because onConnectedToES reads it at that point.
     */
    public long		userId					= 0;
    public long		eventId;
    /**
     * Host given to the UDP socket; rcv_OP_ENTER_ROOM falls back to esIPstr when this is empty.
     */
    public String 	esDNS					= "domain";
    public String 	esIPstr					= "127.0.0.1";
    /**
     * roomEntryToken and userName are the first two strings of the enter-room request.
     */
    public String	roomEntryToken			= "token";
    public String	userName							= "bob";
    /**
     * Filled from the enter-room reply.
     */
    public UUID		roomToken;
    public UUID		clientInstanceId;
    public UUID		logonToken;
    public byte		platform;
    /**
     * Sent as a uint64 near the end of the enter-room request.
     */
    public long		imageTimeStamp;

    /**
     * Created in the constructor and bound to the constructing thread's Looper. All socket
     * callbacks are funnelled through it, so the caches and socket fields below are changed from
     * that one thread.
     */
    private Handler _handler = null;						// from android
    private Vroom _vroom		= null;			// reference to parent class
	private RoomRecord _roomRecord = null;
    /**
     * Set to null whenever the link is dropped; sendNetworkMessage then drops TCP traffic until a
     * new socket exists.
     */
    private ClientSocket _tcpSocket	= null;
    /**
     * Exists only after an OP_ENTER_ROOM reply; until then timer pings are skipped and audio goes
     * over TCP.
     */
    private UdpSocket  udpSocket = null;
    /**
     * Cleared by terminate. handleMessage then ignores every message, including the pending timer
     * tick, so the timer chain ends.
     */
    private boolean running = true;
    /**
     * UDP port taken from the enter-room reply and passed to the UDP socket.
     */
    public int		roomUdpPort;
    /**
     * Passed to UdpSocket.setTarget when the enter-room reply arrives, so it must be set before
     * then.
     */
    public  byte[]	encryptionKey;
    public  byte[]	permissions;

    /**
     * Must run on a thread that has a Looper, because the Handler binds to it. No sockets are
     * opened until initialize is called.
     */
    public RoomClient( Vroom _v, RoomRecord _r) {
		_vroom = _v;
		_roomRecord = _r;
		    
    	_handler = new Handler( this );


	}
	
	
	/**
	 * Starts the TCP socket thread, then schedules the first timer tick 5000 ms later. Each tick
	 * schedules the next, so every call to initialize starts one more tick chain.
	 */
	public void initialize( String _host, int _port ) {

        _tcpSocket = new ClientSocket();
        // The receiver is set before the thread starts, so the socket's earliest events reach this
        // client.
        _tcpSocket.setMessageReceiver( this );
        _tcpSocket.setTarget( _host, _port );
        new Thread( _tcpSocket ).start();

        Message tm;

        tm = new Message();
        tm.what = ClientSocket.TMSG_UDP_TIMER;
        postThreadMessage(tm, 5000);
	}

    /**
     * running is cleared first, so messages still queued in the Handler return early instead of
     * using the sockets that are nulled below.
     */
    public void terminate() {
        running = false;

        if (_tcpSocket != null) {
            _tcpSocket.terminate();
            _tcpSocket = null;
        }
        if (udpSocket != null) {
            udpSocket.terminate();
            udpSocket = null;
        }
        clearCache();
    }

    /**
     * Empties the subitem cache, the record of pending subitem requests and the data blobs;
     * itemMap is kept. Clearing subItemRequest also lets getSubItems request items again.
     */
    public void clearCache() {
        subItemList.clear();
        subItemRequest.clear();
        dataList.clear();
        System.gc();
    }

    public RoomRecord getRoomRecord() { return _roomRecord; }
    public String getRoomName() { return _roomRecord.getRoomName(); }

    /** from MessageReceiver */
    public void sendThreadMesssage( Message m ) {
        // Socket threads call this, and the Handler delivers the message to handleMessage on this
        // client's thread.
        _handler.sendMessage( m );
    }
    /** from MessageReceiver */
    public void postThreadMessage( Message m, int _delay_ms ) {
        // Same as above, but the message is delivered after _delay_ms milliseconds; the timer
        // ticks use this with 5000.
        _handler.sendMessageDelayed( m, _delay_ms  );
    }


    /** from Handler.Callback */
    public boolean handleMessage( Message msg ) {
        // The message is handled in two passes. The first switch handles socket events by
        // msg.what. The second block decodes a TMSG_QOBJMSG by its opcode. The method always
        // returns true. An IOException from decoding or sending is logged and swallowed, and the
        // session keeps running.
        Logmr.d("RoomClient", Integer.toString( msg.what ) );

        // Reached after terminate; the message is consumed without effect.
        if ( !running ) {
            return true;
        }

        QObjMsg m;
        Message tm;

        try {
            switch ( msg.what ) {

                // The ack request is handed back to the TCP socket's own message queue.
                case ClientSocket.TMSG_DO_ACK:

                    Message tmsg = new Message();
                    tmsg.what = ClientSocket.TMSG_DO_ACK;
                    _tcpSocket.sendThreadMesssage(tmsg);
                    break;

                // First step after TCP connects: send OP_IS_VALID_LINK. When the server answers
                // with the same opcode, rcv_OP_IS_VALID_LINK sends the enter-room request.
                case ClientSocket.TMSG_SOCKET_READY:

                    m = new QObjMsg(ClientSocket.OP_IS_VALID_LINK);
                    m.finishMsg();
                    sendNetworkMessage(m);
                    break;

                // Lets a caller pass an outgoing QObjMsg in msg.obj so it is sent from this
                // thread.
                case ClientSocket.TMSG_SEND_QOBJMSG:
                    m = (QObjMsg) msg.obj;
                    sendNetworkMessage(m);
                    break;

                case ClientSocket.TMSG_UDP_SOCKET_READY:
                    if (udpSocket != null) {
                        udpSocket.postPing();
                    }
                    break;
                // Every 5000 ms: ping UDP if it exists, schedule the next tick, then ping TCP and
                // check it. A null TCP socket counts as invalid. While _tcpSocket stays null,
                // every tick reports the lost connection again with retry set.
                case ClientSocket.TMSG_UDP_TIMER:
                    if (udpSocket != null) {
                        udpSocket.postPing();
                    }
                    tm = new Message();
                    tm.what = ClientSocket.TMSG_UDP_TIMER;
                    postThreadMessage(tm, 5000);

                    boolean tcpSocketValid = false;
                    if (_tcpSocket != null) {
                        _tcpSocket.postPing();
                        tcpSocketValid = _tcpSocket.isValid();
                    }
                    if (!tcpSocketValid) {
                        if (_tcpSocket != null) {
                            _tcpSocket.terminate();
                        }
                        _tcpSocket = null;
                        _vroom.onLostRoomConnection(true);		// true = retry
                    }
                    break;

                // Lost connection and cannot-connect both drop the TCP socket. They differ only in
                // the retry flag passed to onLostRoomConnection.
                case ClientSocket.TMSG_LOST_CONNECTION:
                    if (_tcpSocket != null) {
                        _tcpSocket.terminate();
                    }
                    _tcpSocket = null;
                    _vroom.onLostRoomConnection(true);		// true = retry
                    break;

                case ClientSocket.TMSG_CANT_CONNECT:
                    if (_tcpSocket != null) {
                        _tcpSocket.terminate();
                    }
                    _tcpSocket = null;
                    _vroom.onLostRoomConnection(false);		// don't retry
                    break;

            }

            // incoming network message
            if (msg.what == ClientSocket.TMSG_QOBJMSG) {

                m = (QObjMsg) msg.obj;

                Logmr.d(this.getClass().toString(), "got opcode " + m.opcode);

                // Opcodes without a case are logged above and otherwise ignored.
                switch (m.opcode) {

                    case ClientSocket.OP_IS_VALID_LINK:
                        rcv_OP_IS_VALID_LINK();
                        break;

                    case ClientSocket.OP_ENTER_ROOM:
                        rcv_OP_ENTER_ROOM( m );
                        break;

                    case ClientSocket.OP_RESPONSE:
                        rcv_OP_RESPONSE( m );
                        break;

                    case ClientSocket.OP_ES_ROOM_ADD_USER:
                        rcv_OP_ES_ROOM_ADD_USER(m);
                        break;

                    case ClientSocket.OP_START_VIDEO:
                        rcv_OP_START_VIDEO(m);
                        break;

                    case ClientSocket.OP_STOP_VIDEO:
                        rcv_OP_STOP_VIDEO(m);
                        break;

                    case ClientSocket.OP_PAUSE_VIDEO:
                        rcv_OP_PAUSE_VIDEO(m);
                        break;

                    case ClientSocket.OP_STREAM_FRAME:
                        rcv_OP_STREAM_FRAME(m);
                        break;

                    case ClientSocket.OP_NEED_KEY_FRAME:
                        rcv_OP_NEED_KEY_FRAME(m);
                        break;

                    case ClientSocket.OP_ROOM_DEL_USER:
                        rcv_OP_ROOM_DEL_USER(m);
                        break;

                    case ClientSocket.OP_AUDIO:
                        rcv_OP_AUDIO(m);
                        break;

                    case ClientSocket.OP_ROOM_SETTINGS:
                        rcv_OP_ROOM_SETTINGS(m);
                        break;

                    case ClientSocket.OP_HAND_UP:
                        rcv_OP_HAND_UP(m);
                        break;

                    case ClientSocket.OP_HAND_DOWN:
                        rcv_OP_HAND_DOWN(m);
                        break;

                    case ClientSocket.OP_HAND_DOWN_ALL:
                        rcv_OP_HAND_DOWN_ALL(m);
                        break;

                    case ClientSocket.OP_EVENT_INFO:
                        rcv_OP_EVENT_INFO(m);
                        break;

                    case ClientSocket.OP_EVENT_END:
                        rcv_OP_EVENT_END();
                        break;

                    case ClientSocket.OP_CONTENT:
                        onContent(m);
                        break;

                    case ClientSocket.OP_MOVE_TO_ROOM:
                        rcv_OP_MOVE_TO_ROOM(m);
                        break;

                    case ClientSocket.OP_CHAT_LINE:
                        rcv_OP_CHAT_LINE(m);
                        break;

                    case ClientSocket.OP_CHAT_BULK:
                        rcv_OP_CHAT_BULK(m);
                        break;

                    case ClientSocket.OP_CHAT_DELETE:
                        rcv_OP_CHAT_DELETE(m);
                        break;

                    case ClientSocket.OP_QUESTION_ADD:
                        rcv_OP_QUESTION_ADD(m);
                        break;

                    case ClientSocket.OP_QUESTION_LIST:
                        rcv_OP_QUESTION_LIST(m);
                        break;

                    case ClientSocket.OP_QUESTION_DEL:
                        rcv_OP_QUESTION_DEL(m);
                        break;

                    case ClientSocket.OP_QUESTION_DEL_ALL:
                        rcv_OP_QUESTION_DEL_ALL(m);
                        break;

                    case ClientSocket.OP_TEXT_NOTES:
                        rcv_OP_TEXT_NOTES(m);
                        break;

                    case ClientSocket.OP_SET_CURRENT_CONTENT:
                        setCurrentContentItem( m );
                        break;

                    case ClientSocket.OP_EJECT:
                        rcv_OP_EJECT(m);
                        break;

                    case ClientSocket.OP_EJECT_ALL:
                        rcv_OP_EJECT_ALL(m);
                        break;

                    case ClientSocket.OP_LASER_INPUT:
                        rcv_OP_LASER_INPUT(m);
                        break;

                    case ClientSocket.OP_CHAT_TYPING:
                        rcv_OP_CHAT_TYPING(m);
                        break;

                }
            }

        } catch ( IOException e ) {
            Logmr.internal( e );
        }
        
        return true;
    }


    /**
     * The server's answer to the link check sent on TMSG_SOCKET_READY; it starts the enter-room
     * request.
     */
    public void rcv_OP_IS_VALID_LINK() throws IOException {

        onConnectedToES();

    }


    /**
     * Reads in wire order: user id (discarded), room name, UDP port, room token. A null or empty
     * name keeps the record's current name. The UDP socket is created after onEnterRoomSuccess and
     * takes encryptionKey and roomUdpPort as they are at this moment.
     */
    public void rcv_OP_ENTER_ROOM( QObjMsg _objMsg ) {

        @SuppressWarnings("unused")
        long		myUserId = _objMsg.readInt64();
        String		rName = _objMsg.readString();
        roomUdpPort = _objMsg.readUint16();
        roomToken = _objMsg.readUuid();
        if (rName != null && rName.length() > 0)
            _roomRecord.setRoomName( rName );

        _vroom.onEnterRoomSuccess();

        // Create the udp socket

        String hostAddr = esDNS;
        // For example, when esDNS is empty the UDP socket targets the address string in esIPstr
        // instead.
        if ( esDNS.isEmpty() )
            hostAddr = esIPstr;

        udpSocket = new UdpSocket();
        udpSocket.roomId = _roomRecord.getRoomId();
        udpSocket.userId = userId;
        udpSocket.setMessageReceiver( this );
        udpSocket.setTarget( hostAddr, roomUdpPort, encryptionKey );
        new Thread( udpSocket ).start();
    }


    /**
     * Reads a 64-bit parameter and the original opcode, both discarded, then a command code and a
     * response code. Every OP_RESPONSE is reported through onError, whatever its response code.
     */
    public void rcv_OP_RESPONSE( QObjMsg _objMsg ) {

        @SuppressWarnings("unused")
        long longParam = _objMsg.readInt64();
        @SuppressWarnings("unused")
        int opcode = _objMsg.readUint16();
        int commandCode = _objMsg.readUint16();
        int responseCode = _objMsg.readUint16();

        _vroom.onError( commandCode, responseCode );
    }

    /**
     * The event name is applied only when the message's room id equals this room's id and the name
     * is non-empty. The user id is read only to advance past it.
     */
    private void rcv_OP_EVENT_INFO( QObjMsg _objMsg ) {

        long rid = _objMsg.readUint64();
        @SuppressWarnings("unused")
        long userId = _objMsg.readUint64();
        String ename = _objMsg.readString();
        if ( rid == _roomRecord.getRoomId() && ename.length() > 0 ) {
            _roomRecord.setEventName( ename );
            _vroom.onEventInfo();
        }


    }

    public void rcv_OP_EVENT_END() {
    }

    /**
     * Reads a data id, cursor position and length-prefixed bytes. These are cached as a CT_NOTES
     * DBData, replacing any cached entry with the same id so getData returns the newest copy. The
     * raw bytes and position then go to Vroom; the bytes are null when size is 0.
     */
    public void rcv_OP_TEXT_NOTES( QObjMsg _objMsg ) {

        UUID dataID = _objMsg.readUuid();
        int curPos = _objMsg.readInt32();
        int size   = _objMsg.readInt32();
        byte[] data = null;
        if ( size > 0 ) {
            data = new byte[size];
            _objMsg.readBytes( data, size );
        }

        DBData dbdata = new DBData();
        dbdata.dataID = dataID;
        dbdata.blob = ByteBuffer.allocate(size);
        if ( data != null )
            dbdata.blob.put(data);
        dbdata.type = CONTENT_TYPE.CT_NOTES.ordinal();

        delData( dbdata.dataID );		//delete any cached data
        dataList.add( dbdata );

        _vroom.onRecvTextNotes( data, curPos );
    }

    /**
     * Compared with question parent ids to tell top-level questions from answers, and with the
     * current content id to clear the display.
     */
    UUID emptyUUID = new UUID(0, 0);

    /**
     * QuestionRecord.recv reads the whole record from the message.
     */
    public void rcv_OP_QUESTION_ADD( QObjMsg _objMsg ) {

        QuestionRecord r = new QuestionRecord();
        r.recv(_objMsg);

        _vroom.onRecvQuestion( r, true );
    }

    public void rcv_OP_QUESTION_DEL( QObjMsg _objMsg ) {

        UUID questionId = _objMsg.readUuid();
        _vroom.onRecvDeleteQuestion( questionId );
    }

    public void rcv_OP_QUESTION_DEL_ALL( QObjMsg _objMsg ) {
        _vroom.deleteAllQuestions();
    }

    public void rcv_OP_LASER_INPUT( QObjMsg _objMsg ) {
        int streamId = _objMsg.readUint16();
        long userId = _objMsg.readUint64();
        long laserId = _objMsg.readUint64();
        int x = _objMsg.readInt32();
        int y = _objMsg.readInt32();
        int type = _objMsg.readInt32();

        _vroom.onLaserPointer( streamId, userId, laserId, x, y, type );
    }

    /**
     * Replaces all questions. Vroom's list is cleared, then count records are read, each with its
     * own length prefix and parsed from a separate QObjMsg. The outer cursor advances exactly
     * recordsize bytes even if one record fails to parse, which is logged and skipped. Records
     * whose parent is the all-zero id are delivered first and the rest are held back. For example,
     * an answer A then its question Q arrive as Q, then A.
     */
    public void rcv_OP_QUESTION_LIST( QObjMsg m ) {

        _vroom.deleteAllQuestions();

        LinkedList<QuestionRecord> answers =
                new LinkedList<QuestionRecord>();

        int count = m.readInt32();
        for ( int i = 0; i < count; i++ ) {

            // A record size of zero or less reads no bytes and skips the entry.
            int recordsize = m.readInt32();
            if ( recordsize > 0 ) {

                byte[] buf = new byte[recordsize];
                m.readBytes( buf, recordsize );
                try {
                    QObjMsg qmsg = new QObjMsg(buf, recordsize, true);
                    QuestionRecord r = new QuestionRecord();
                    r.recv(qmsg);
                    if (r.parentId.equals(emptyUUID))
                        _vroom.onRecvQuestion(r, false);
                    else
                        answers.add(r);		// now candidate for added as answer
                } catch (IOException e) {
                    Logmr.internal( e );
                }
            }
        }

        // add answers to the Questions lists

        for (QuestionRecord r : answers)
            _vroom.onRecvQuestion(r, false);

    }


    void rcv_OP_HAND_UP( QObjMsg _objMsg ) {
        // Reads the user id of the raised hand.
        long uid = _objMsg.readUint64();
        _vroom.onHandUp( uid );
    }

    void rcv_OP_HAND_DOWN( QObjMsg _objMsg ) {
        // Reads the user id of the lowered hand.
        long uid = _objMsg.readUint64();
        _vroom.onHandDown( uid );
    }

    void rcv_OP_HAND_DOWN_ALL( QObjMsg _objMsg ) {
        _vroom.onAllHandsDown();
    }

    /**
     * ChatRecord.recv reads the whole line; Vroom receives it as a single addition.
     */
    public void rcv_OP_CHAT_LINE( QObjMsg _objMsg ) {

        ChatRecord chat = new ChatRecord();
        chat.recv( _objMsg );
        _vroom.onChatLine( chat );
    }

    /**
     * The count is read first, then Vroom's chatList is cleared and refilled directly. Each record
     * is length-prefixed and parsed on its own, so a failing record is logged and skipped without
     * shifting the rest. onChatBulk runs once at the end, even when count is 0.
     */
    public void rcv_OP_CHAT_BULK( QObjMsg m ) {

        int count = m.readInt32();

        _vroom.chatList.clear();

        for ( int i = 0; i < count; i++ ) {

            int recordsize = m.readInt32();
            if ( recordsize > 0 ) {

                byte[] buf = new byte[recordsize];
                m.readBytes( buf, recordsize );
                try {
                    QObjMsg qmsg = new QObjMsg(buf, recordsize, false);
                    ChatRecord chat = new ChatRecord();
                    chat.recv(qmsg);
                    _vroom.chatList.add(chat);
                } catch (IOException e) {
                    Logmr.internal( e );
                }
            }
        }

        _vroom.onChatBulk();
    }

    public void rcv_OP_CHAT_DELETE( QObjMsg _objMsg ) {

        _vroom.onDeleteChatHistory();
    }

    public void rcv_OP_CHAT_TYPING( QObjMsg _objMsg ) {
        // Only the typing user's name is sent; it goes straight to Vroom.
        String remoteName = _objMsg.readString();

        _vroom.onBuddyTyping( remoteName );
    }

    /**
     * Reads in wire order: stream id, owner id, owner type, one skipped byte, owner name, width,
     * height. Any change to this order must match the server.
     */
    public void rcv_OP_START_VIDEO( QObjMsg m ) {

        int streamId = m.readUint16();
        long ownerId = m.readUint64();
        byte ownerType = m.readByte();
        m.readByte();
        String ownerName = m.readString();
        int videoWidth = m.readInt32();
        int videoHeight = m.readInt32();
        _vroom.rcv_VideoStart( streamId, ownerId, ownerType, ownerName, videoWidth, videoHeight );
    }

    /**
     * Reads the same three leading fields as start-video and passes them to Vroom.
     */
    public void rcv_OP_STOP_VIDEO( QObjMsg m ) {

        int streamId = m.readUint16();
        long ownerId = m.readUint64();
        byte ownerType = m.readByte();
        _vroom.rcv_VideoStop( streamId, ownerId, ownerType );
    }

    /**
     * Reads the same three leading fields as start-video and passes them to Vroom.
     */
    public void rcv_OP_PAUSE_VIDEO( QObjMsg m ) {

        int streamId = m.readUint16();
        long ownerId = m.readUint64();
        byte ownerType = m.readByte();
        _vroom.rcv_VideoPause( streamId, ownerId, ownerType );
    }

    /**
     * The whole message is passed on unread, so Vroom reads the frame payload itself; the same
     * holds for key-frame requests and audio.
     */
    public void rcv_OP_STREAM_FRAME( QObjMsg m ) {

        _vroom.rcv_VideoFrame( m );
    }

    public void rcv_OP_NEED_KEY_FRAME( QObjMsg m ) {

        _vroom.rcv_VideoNeedKeyFrame( m );
    }

    /**
     * Each user entry is read in full, including the fields that are discarded: profile date,
     * three strings and a uint8-length comment block. This keeps the cursor aligned on the next
     * entry. Users are added one at a time, then one getProfileImages call covers all of their
     * ids.
     */
    public void rcv_OP_ES_ROOM_ADD_USER( QObjMsg _objMsg ) {

        long bid;
        @SuppressWarnings("unused")
        long profileDate;
        int		cnt;
        byte	meetingRole;
        byte[]	comments;

        LinkedList<Long> userList = new LinkedList<Long>();

        cnt = _objMsg.readInt32();
        for ( int i = 0; i < cnt; i++ ) {
            bid = _objMsg.readUint64();
            String bname = _objMsg.readString();
            String bemail = _objMsg.readString();

            profileDate=_objMsg.readUint64();
            byte bplatform = _objMsg.readByte();
            _objMsg.readString();
            _objMsg.readString();
            _objMsg.readString();
            meetingRole = _objMsg.readByte();	// meeting role
            // A count of 0 reads no comment bytes.
            int	qcomments = _objMsg.readUint8();
            if ( qcomments > 0 ) {
                comments = new byte[qcomments];
                _objMsg.readBytes( comments, qcomments );
            }

            userList.add( bid );
            Person buddy = new Person( bid, bname, bemail, bplatform, meetingRole );
            _vroom.addUser( buddy );
        }

        _vroom.getProfileImages( userList );
    }

    /**
     * Reads the id of the user who left and passes it to Vroom.
     */
    public void rcv_OP_ROOM_DEL_USER( QObjMsg _objMsg ) {

        long bid = _objMsg.readUint64();
        _vroom.delUser( bid );
    }

    public void rcv_OP_AUDIO( QObjMsg _objMsg ) {
        _vroom.onAudioMessage( _objMsg );
    }

    /**
     * Unlike the enter-room reply, this overwrites the room name even when the new name is empty.
     */
    private void rcv_OP_ROOM_SETTINGS(QObjMsg _msg) {
        String roomName = _msg.readString();
        _roomRecord.setRoomName(roomName);
        _vroom.onRoomSettings();
    }


    //region SERVER API COMMANDS

    public void onConnectedToES() throws IOException {

        String roomName = null;
        if ( _roomRecord != null )
            roomName = _roomRecord.getRoomName();

        if ( roomName == null || roomName.length() == 0 )
            roomName = "testRoom";

        QObjMsg m = new QObjMsg( ClientSocket.OP_ES_REQ_ENTER_ROOM );
        m.addString( roomEntryToken );
        m.addString( userName );
        m.addUint64( _roomRecord.getRoomId() );
        m.addUint64( eventId );
        m.addInt32( 2 );
        m.addInt32( 4 );
        m.addString( roomName );
        m.addUint64( userId );

        m.addString( "Unknown" );		// ipaddress

        m.addUuid( clientInstanceId );

        m.addUuid( logonToken );
        m.addUint64( imageTimeStamp );

        m.addByte( ManagerClient.PLATFORM );     // Android
        m.addString( ServerIdentifier.getVersion2() );
        m.addString( "en" );
        m.addString( DeviceInfo.getTimeZone() );
        m.addByte( (byte) 3 );
        m.addByte( (byte) 0 );		// video options
        m.addByte( (byte) 0 );		// server options
        m.finishMsg();
        sendNetworkMessage( m );
    }

    /**
     * The token, user-to-move id and socket id are read only to advance the cursor. The initiator,
     * rooms and assigned role go to onMoveToRoom.
     */
    private void rcv_OP_MOVE_TO_ROOM( QObjMsg m )  throws IOException  {

        @SuppressWarnings("unused")
        UUID		tokenId = m.readUuid();
        @SuppressWarnings("unused")
        long		userToMoveId = m.readUint64();
        @SuppressWarnings("unused")
        int			socketId = m.readUint16();		// can ignore
        long		initiatingUserId = m.readUint64();
        String		initiatingUserName = m.readString();
        long		currentRoomId = m.readUint64();
        long		targetRoomId = m.readUint64();
        String		targetRoomName = m.readString();
        byte		assignedMeetingRole = m.readByte();

        _vroom.onMoveToRoom( initiatingUserId, initiatingUserName, currentRoomId, targetRoomId, targetRoomName,
                assignedMeetingRole );

    }


    ////////////////////////////////////////////////////////////////////////
    /// api calls specific to SQL
    ////////////////////////////////////////////////////////////////////////

    public static final int		SQL_getRoomTree				= 51;

    /**
     * Requests carry these sub-codes as the first uint16 inside an OP_CONTENT message. Replies use
     * the _Result codes, which onContent dispatches; result codes without a case there are
     * ignored.
     */
    public static final int		SQL_getItem					= 52;
    public static final int		SQL_getSubItems				= 53;
    public static final int		SQL_getData					= 54;


    public static final int		SQL_getRoomTree_Result		= 100;

    public static final int		SQL_getItem_Result			= 101;
    public static final int		SQL_getSubItems_Result		= 102;
    public static final int		SQL_getData_Result			= 103;
    public static final int		SQL_addItem_Result			= 104;
    public static final int		SQL_addSubItem_Result		= 105;
    public static final int		SQL_addData_Result			= 106;
    public static final int		SQL_delItem_Result			= 107;
    public static final int		SQL_delSubItem_Result		= 108;
    public static final int		SQL_delItemSubItems_Result	= 109;
    public static final int		SQL_modifyItem_Result		= 110;
    public static final int		SQL_modifySubItem_Result	= 111;
    public static final int		SQL_modifyData_Result		= 112;
    public static final int		SQL_getThumbNail_Result		= 113;


    /**
     * Item cache keyed by item id. addItem replaces entries with the same id; clearCache leaves
     * this map untouched.
     */
    HashMap<UUID, DBItem>					itemMap = new HashMap<UUID, DBItem>();
    /**
     * One flat list holding the subitems of every item, searched by itemID; entries with the same
     * subitemID are replaced on getSubItems and modify results.
     */
    LinkedList<DBSubItem>		subItemList		= new LinkedList<DBSubItem>();
    /**
     * Blob cache in arrival order; recv_SQL_getData_Result evicts from the front.
     */
    private LinkedList<DBData>			dataList		= new LinkedList<DBData>();
    /**
     * Item ids whose subitems have already been requested. getSubItems sends at most one request
     * per id, and ids leave this list only through clearCache.
     */
    private LinkedList<UUID>				subItemRequest	= new LinkedList<UUID>();

    /**
     * The ordinal is the type number stored in DBData.type (CT_NOTES in rcv_OP_TEXT_NOTES), so
     * reordering or inserting values changes those numbers.
     */
    public enum CONTENT_TYPE
    {
        CT_VIDEO_MAIL,
        CT_CHAT,
        CT_IMAGE,
        CT_FILE,
        CT_WHITEBOARD,
        CT_FOLDER,          //5
        CT_NONE,			//6
        CT_ANNOTATION,		//7
        CT_NOTES,
        CT_QUESTION,
        CT_FOLDER_SHARE,
        CT_TXT,
        CT_TIMER,
        CT_SURVEY,
        CT_TIMERLS,
        CT_SURVEYLS,
        CT_ZORDER
    }

    /**
     * Set by OP_SET_CURRENT_CONTENT. Late item and data replies are compared against this id and
     * currentDBItem to decide whether to display.
     */
    UUID					currentContentItemId;
    DBItem					currentDBItem;

    public UUID getCurrentContentItem() { return currentContentItemId; }

    public static int		CHAT_NORMAL			= 0;
    public static int		CHAT_VIDEO			= 1;
    public static int		CHAT_NORMAL_VERSION_2	= 2;
    public static int		CHAT_VIDEO_VERSION_2	= 3;

    /**
     * Fire-and-forget request that carries only the sub-code.
     */
    public void getRoomTree() throws IOException  {

        Logmr.d("SQL","Send room tree: " );

        QObjMsg m = new QObjMsg( ClientSocket.OP_CONTENT );
        m.addUint16( SQL_getRoomTree );
        m.finishMsg();
        sendNetworkMessage( m );
    }


    /**
     * Cache-or-fetch. A hit returns the item; a miss sends SQL_getItem and returns null, and the
     * item arrives later in recv_SQL_getItem_Result. Every miss sends a new request, because this
     * method does not track pending ones.
     */
    public DBItem getItem( UUID _itemId ) throws IOException {

        DBItem	dbitem = itemMap.get( _itemId );
        if ( dbitem == null ) {
            Logmr.d("SQL", "Send Get item: " + _itemId.toString() );

            QObjMsg m = new QObjMsg( ClientSocket.OP_CONTENT );
            m.addUint16( SQL_getItem );
            m.addUuid( _itemId );
            m.finishMsg();
            sendNetworkMessage( m );
        }
        return dbitem;
    }

    /**
     * An item with the same itemID replaces the earlier one.
     */
    public void addItem( DBItem _item) {
        itemMap.put( _item.itemID, _item );
    }

    /**
     * Removes only the first entry with a matching id. The break also ends the for-each right
     * after the removal, which would otherwise throw ConcurrentModificationException on the next
     * step.
     */
    public void delData( UUID _dataID ) {

        for ( DBData d : dataList ) {
            if ( d.dataID.equals(_dataID) ) {
                dataList.remove( d );
                break;
            }
        }
    }

    /**
     * Returns a cached blob, or sends SQL_getData with the type and size and returns null. The
     * blob then arrives in recv_SQL_getData_Result, which displays it if it belongs to
     * currentDBItem.
     */
    public DBData getData( UUID _dataId, int _type, int _size ) throws IOException {

        for ( DBData d : dataList ) {
            if ( d.dataID.equals(_dataId) )
                return d;
        }

        Logmr.d("SQL","Send Get data: " + _dataId.toString() );

        QObjMsg m = new QObjMsg( ClientSocket.OP_CONTENT );
        m.addUint16( SQL_getData );
        m.addUuid( _dataId );
        m.addUint16(_type);
        m.addInt32(_size);
        m.finishMsg();

        sendNetworkMessage( m );
        return null;
    }

    /**
     * Fills the caller's list with cached subitems of _itemID. When none are cached and none have
     * been requested, it sends one request; the caller sees an empty list and is told of the
     * arrival through onContentSubitemsDownloaded. An item that really has no subitems is
     * requested only once.
     */
    public void getSubItems( UUID _itemID, LinkedList<DBSubItem> _subitems ) throws IOException  {

        _subitems.clear();
        for ( DBSubItem s : subItemList ) {
            if ( s.itemID.equals(_itemID) ) {
                _subitems.add( s );
            }
        }

        if ( _subitems.size() < 1 ) {
            if ( !subItemRequest.contains( _itemID ) ) {
                subItemRequest.add( _itemID );

                Logmr.d("SQL","Send Get subitems: " + _itemID.toString() );
                QObjMsg m = new QObjMsg( ClientSocket.OP_CONTENT );
                m.addUint16( SQL_getSubItems );
                m.addUuid( _itemID );
                m.finishMsg();
                sendNetworkMessage( m );
            }
        }
    }

    //endregion


    //region NETWORK

    public void sendNetworkMessage( QObjMsg _objMsg ) {

        // audio goes over udp when available
        if ( _objMsg.opcode == ClientSocket.OP_AUDIO && this.udpSocket != null && this.udpSocket.isValid() ) {
            sendUDPNetworkMessage( _objMsg );
        }
        else if ( _tcpSocket != null ) {
            _tcpSocket.sendNetworkMessage( _objMsg );
        }
    }

    public void sendUDPNetworkMessage( QObjMsg _objMsg ) {

        // Skipped when the UDP socket does not exist yet or was terminated.
        if ( this.udpSocket != null ) {
            this.udpSocket.sendNetworkMessage( _objMsg );
        }
    }



    /**
     * The first uint16 of an OP_CONTENT message is the sub-code; codes without a case are read and
     * ignored.
     */
    void onContent( QObjMsg _msg ) throws IOException {

        int contentcode = _msg.readUint16();

        switch ( contentcode ) {

            case SQL_getItem_Result:
                recv_SQL_getItem_Result( _msg );
                break;

            case SQL_getSubItems_Result:
                recv_SQL_getSubItems_Result( _msg );
                break;

            case SQL_getData_Result:
                recv_SQL_getData_Result( _msg );
                break;

            case SQL_addSubItem_Result:
                recv_SQL_addSubItem_Result( _msg );
                break;

            case SQL_delSubItem_Result:
                recv_SQL_delSubItem_Result( _msg );
                break;

            case SQL_delItemSubItems_Result:
                recv_SQL_delItemSubItems_Result( _msg );
                break;


            case SQL_modifySubItem_Result:
                recv_SQL_modifySubItem_Result( _msg );
                break;
        }
    }


    /**
     * A two-step fetch: the item, then its data. If either is not cached, a request goes out and
     * the display happens later in recv_SQL_getItem_Result or recv_SQL_getData_Result. For
     * example, an all-zero id calls onDisplayData(null) and stops there.
     */
    public void setCurrentContentItem( QObjMsg _objMsg )  throws IOException  {

        currentContentItemId = _objMsg.readUuid();

        if ( currentContentItemId.equals(emptyUUID) ) {
            _vroom.onDisplayData( null );
            return;
        }

        currentDBItem = getItem( currentContentItemId );

        if ( currentDBItem != null ) {

            DBData dbdata = getData( currentDBItem.dataID, currentDBItem.type, currentDBItem.size );

            if ( dbdata != null ) {
                _vroom.onDisplayData( currentDBItem );
            }
        }
    }

    /**
     * Every received item is cached. Only the current item goes on to fetch or look up its data; a
     * cached blob displays it at once.
     */
    private void recv_SQL_getItem_Result( QObjMsg _objMsg ) throws IOException {

        DBItem dbitem = new DBItem();
        dbitem.recv( _objMsg );

        addItem( dbitem );
        Logmr.d("SQL","Recv Get item: " + dbitem.itemID.toString() );

        if ( dbitem.itemID.equals( currentContentItemId ) ) {
            currentDBItem = dbitem;

            DBData dbdata = getData( dbitem.dataID, dbitem.type, dbitem.size );

            if ( dbdata != null ) {
                _vroom.onDisplayData( currentDBItem );
            }
        }
    }

    /**
     * Appended without checking for an existing entry with the same subitemID.
     */
    private void recv_SQL_addSubItem_Result( QObjMsg _objMsg ) throws IOException {

        DBSubItem subitem = new DBSubItem();
        subitem.recv( _objMsg );
        subItemList.add( subitem );
        _vroom.onAddContentSubItem( subitem );
    }

    /**
     * Removes only the first subitem with the given id. get(i) on a LinkedList walks the list, so
     * the scan costs quadratic time in the list length.
     */
    private void removeSubitemByID(UUID subitemID ) {

        int count = subItemList.size();
        for ( int i=0; i< count; i++ ) {
            DBSubItem s = subItemList.get(i);
            if ( s.subitemID.equals(subitemID) ) {
                subItemList.remove(i);
                break;
            }
        }
    }

    /**
     * Reads the item id and a count of subitems. Each subitem replaces any cached copy with the
     * same subitemID, and Vroom is told once after all are read. The item id stays in
     * subItemRequest.
     */
    private void recv_SQL_getSubItems_Result( QObjMsg _objMsg  ) throws IOException {

        int count;

        UUID itemID = _objMsg.readUuid();
        Logmr.d("SQL","Recv subitems: " + itemID.toString() );

        count = _objMsg.readInt32();
        for ( int i = 0; i < count; ++i ) {

            DBSubItem subitem = new DBSubItem();
            subitem.recv( _objMsg );
            removeSubitemByID( subitem.subitemID );
            subItemList.add( subitem );
        }
        _vroom.onContentSubitemsDownloaded( itemID );
    }

    private void recv_SQL_delSubItem_Result( QObjMsg _objMsg  ) throws IOException {

        UUID subitemID = _objMsg.readUuid();
        removeSubitemByID( subitemID );
        _vroom.onDeleteSubitem( subitemID );
    }

    /**
     * Each of the resultCount entries holds a subitem id followed by a second UUID that is read
     * and discarded.
     */
    private void recv_SQL_delItemSubItems_Result( QObjMsg objMsg ) throws IOException {

        UUID itemId = objMsg.readUuid();
        int resultCount = objMsg.readInt32();

        for (int r=0; r < resultCount; r++ ) {
            UUID subitemID = objMsg.readUuid();
            objMsg.readUuid();
            removeSubitemByID( subitemID );
            _vroom.onDeleteSubitem( subitemID );
        }
    }


    /**
     * Replaces the cached copy with the same id, then notifies Vroom.
     */
    private void recv_SQL_modifySubItem_Result( QObjMsg _objMsg ) throws IOException {

        DBSubItem subitem = new DBSubItem();
        subitem.recv( _objMsg );
        removeSubitemByID( subitem.subitemID );
        subItemList.add( subitem );
        _vroom.onModifyContentSubitem( subitem );
    }

    /**
     * Eviction runs before the insert and removes at most one entry. With maxCacheSize 25, a list
     * of 26 drops to 25 and grows back to 26, so it holds at most maxCacheSize + 1 blobs (11 on a
     * small device).
     */
    private void recv_SQL_getData_Result( QObjMsg _objMsg  ) {

        int maxCacheSize = 25;
        if ( _vroom.smallDevice )
            maxCacheSize = 10;

        if ( dataList.size() > maxCacheSize ) {
            dataList.removeFirst();
            System.gc();
        }


        // Figures are in KiB; headroom is max minus (total minus free). For example, a max of
        // 65536 and usage of 61440 leaves 4096, below 5120, so every cache is cleared.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / (1024));
        int totMemory = (int) (Runtime.getRuntime().totalMemory() / (1024));
        int freeMemory = (int) (Runtime.getRuntime().freeMemory() / (1024));
        int used = totMemory - freeMemory;

        // drop the cache when less than 5 MB of heap is left
        if ( (maxMemory - used ) < 5120 ) {
            clearCache();
        }

        DBData dbdata = new DBData();
        boolean	rtn = dbdata.recv( _objMsg );
        // When DBData.recv reports failure, the whole blob cache is dropped and nothing is
        // displayed.
        if ( !rtn ) {
            dataList.clear();
            System.gc();
        }
        else {
            dataList.add( dbdata );
            Logmr.d("SQL","Recv Get data: " + dbdata.dataID.toString() );

            // A blob for the current item displays that item; any other blob goes to Vroom as a
            // whiteboard update.
            if ( currentDBItem != null && dbdata.dataID.equals( currentDBItem.dataID) ) {
                _vroom.onDisplayData( currentDBItem );
            }
            else {
                _vroom.onUpdateWhiteboardItem( dbdata );
            }
        }
    }


    /**
     * Sends the token, this.userId, a zero socket id and the terminate flag. As a non-audio
     * message it always goes over TCP.
     */
    public void sendRoomExit( UUID token ) throws IOException {

        QObjMsg m = new QObjMsg( ClientSocket.OP_ROOM_EXIT );
        m.addUuid( token );
        m.addUint64( this.userId );
        m.addUint16(0);			// dummy socket Id
        m.addBool( true );			// terminate
        m.finishMsg();
        sendNetworkMessage( m );
    }

    private void rcv_OP_EJECT( QObjMsg _msg ) {
        // The ejected user's id comes from the message, unlike the eject-all case, which uses
        // this.userId.
        long me = _msg.readUint64();
        long kickedBy = _msg.readUint64();
        _vroom.onEjected( me, kickedBy );
    }

    private void rcv_OP_EJECT_ALL( QObjMsg _msg ) {
        long kickedBy = _msg.readUint64();
        _vroom.onEjected( this.userId, kickedBy );
    }

//endregion

}
