/*
 * Holds one chat message and writes or reads it on a QObjMsg in a fixed order: author name, text,
 * font, author id, time as 32 bits, type as one byte. The two video types then add a content UUID,
 * and the two version-2 types add a language string. send and recv must keep the same order and
 * conditions, or the stream falls out of step.
 */
package com.hp.myroom;

import java.io.IOException;
import java.util.UUID;

public class ChatRecord {
	 ChatRecord(String _authorName, String _text, String _font, long _authorID, String _lang, long _time, int _type) {
	    	authorName = _authorName;
	    	text = _text;
	    	font = _font;
	    	authorID = _authorID;
	    	time = _time;
	    	type = _type;
	    	lang = _lang;
	    	if (time == 0)
	    		setTimeNow();
	    }

	 ChatRecord() {
 	}

	 void setTimeNow() {
	 }
	 void setTime(long _dt) {
		 time = _dt;
	 }
	 long getTime() {
		 return 0;
	 }

	 void send(QObjMsg _m) throws IOException {
		_m.addString(authorName);
		_m.addString(text);
		_m.addString(font);
		_m.addUint64(authorID);
		_m.addUint32(time);
		_m.addUint8(type);
		// CHAT_VIDEO_VERSION_2 carries both extras, the UUID first and then the language.
		if (type == RoomClient.CHAT_VIDEO || type == RoomClient.CHAT_VIDEO_VERSION_2)
			_m.addUuid(contentID);
		if (type == RoomClient.CHAT_NORMAL_VERSION_2 || type == RoomClient.CHAT_VIDEO_VERSION_2)
			_m.addString(lang);
	 }

	 void recv(QObjMsg _m) {
		 authorName = _m.readString();
		 text = _m.readString();
		 font = _m.readString();
		 authorID = _m.readUint64();
		 time = _m.readUint32();
		 type = _m.readByte();
		 if (type == RoomClient.CHAT_VIDEO || type == RoomClient.CHAT_VIDEO_VERSION_2)
		 	contentID = _m.readUuid();
		 if (type == RoomClient.CHAT_NORMAL_VERSION_2 || type == RoomClient.CHAT_VIDEO_VERSION_2)
		 	lang = _m.readString();
	 }

	 void addContent(UUID _cid) {
		 type = RoomClient.CHAT_VIDEO_VERSION_2;
		 contentID = _cid;
	 }

	 UUID				contentID;
	 public String 		authorName;
	 public String 		text;
	 String				font;
	 public long    	authorID;
	 public long 		time;
	 int				type;
	 String				lang;
}
