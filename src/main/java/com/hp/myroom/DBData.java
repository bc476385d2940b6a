/*
 * Record of one stored blob, read from a QObjMsg as a UUID, a 16-bit type, a signed 32-bit size
 * and then that many bytes.
 */
package com.hp.myroom;

import com.hp.myroom.util.Logmr;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DBData {
	 public DBData (UUID _dataID, int _type, ByteBuffer _blob) {
		dataID = _dataID;
	    type = _type;
	    blob = _blob;
	 }

	 DBData() {
 	}

	 public boolean recv(QObjMsg _m) {
		 boolean ok = true;
		 dataID = _m.readUuid();
		 type = _m.readUint16();

		 // A size of zero or less reads no bytes and leaves blob as it was. An allocation failure
		 // is logged and returns false, with the blob bytes still unread in the message.
		 int blobSize = _m.readInt32();
		 if(blobSize > 0 )
		 {
			 try {
				 blob = ByteBuffer.allocate(blobSize);
				 byte [] data = blob.array();
				 _m.readBytes(data, blobSize);
			 } catch (OutOfMemoryError e) {
				 Logmr.e(e.getClass().getName(), e.getMessage());
				 ok = false;
			 }
		 }

		 return ok;
	 }

	 public UUID	dataID;	// primary key
	 public int		type;
	 public ByteBuffer blob; // raw data stored
}
