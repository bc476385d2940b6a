/*
 * Holds one question's author, text, counter, answered flag, language and ids, and moves it
 * through a QObjMsg with send and recv. Both methods must keep the same field order and widths.
 * Changing one without the other misreads every field that follows.
 */
package com.hp.myroom.questionManager;

import com.hp.myroom.QObjMsg;

import java.io.IOException;
import java.util.UUID;

public class QuestionRecord {

    public QuestionRecord(String _authorName, String _text, long _authorID, int _meTooCnt, byte _answered, String _lang, UUID _id, long _time, UUID _parentId)
    {
    	authorName = _authorName;
    	text = _text;
    	authorID = _authorID;
    	meTooCnt = _meTooCnt;
    	answered = _answered;
    	lang = _lang;
    	id = _id;
        parentId = _parentId;
        time = _time;
 
        // Zero means unset and is replaced by the current time in whole seconds since the epoch.
        if (time == 0)
        {
            setTimeNow();
        }
    }
    public QuestionRecord() { }

    public String authorName;
    public String text;
    public long authorID;
    public int meTooCnt;
    public byte answered;
    public String lang;
    public UUID id;
    public UUID parentId;

    public void setTimeNow()
    {
    	time = System.currentTimeMillis() / 1000;
    }
    
    /**
     * Takes a boxed Long, so null throws NullPointerException on unboxing.
     */
    public void setTime(Long _dt)
    {
    	time = _dt;
    }
    
    public long getTime()
    {
        return time;
    }
    public long time;

	public void send(QObjMsg _m) throws IOException {

		_m.addString(authorName);
		_m.addString(text);
		
		_m.addUint64(authorID);
		// Time goes out as an unsigned 32-bit count of seconds.
		_m.addUint32(time);
		_m.addInt32(meTooCnt);
		_m.addUint8(answered);

		_m.addString(lang);
		_m.addUuid(id);
		_m.addUuid(parentId);
	}

	public void recv(QObjMsg _m) 
	{
		authorName = _m.readString();
		text = _m.readString();
		
		authorID = _m.readUint64();
		time = _m.readUint32();
		meTooCnt = _m.readInt32();
		answered = _m.readByte();

		lang = _m.readString();
		id = _m.readUuid();
		parentId = _m.readUuid();
		// A missing parent comes back as new UUID(0, 0), so parentId is never null after recv.
		if (parentId == null) parentId = new UUID(0, 0);
	}

}
