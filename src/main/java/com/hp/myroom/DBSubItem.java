/*
 * Record attached to an item, read from a QObjMsg as sub-item id, item id, room id, 16-bit type, a
 * 32-bit blob size with its bytes, and finally a data UUID.
 */
package com.hp.myroom;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DBSubItem {
	 DBSubItem(UUID _subitemID, UUID _itemID, long _roomID, int _type, ByteBuffer _blob) {
		 	subitemID = _subitemID;
			itemID = _itemID;
			roomID = _roomID;
		    type = _type;
		    blob = _blob;
		};

	 DBSubItem() {
	};

	 void recv(QObjMsg _m) {
	 	subitemID = _m.readUuid();
	 	itemID = _m.readUuid();
		roomID = _m.readUint64();
		type = _m.readUint16();

		// A size of zero or less skips the bytes, but the trailing data id is still read.
		int blobSize = _m.readInt32();
		if(blobSize > 0) {
			blob = ByteBuffer.allocate(blobSize);
			byte [] data = blob.array();
			_m.readBytes(data, blobSize);
		}
		dataID = _m.readUuid();
	}

	public UUID dataID;
	public UUID subitemID; // primary key
	public UUID itemID;
	public long roomID;
	public int type;
	public ByteBuffer blob;
}
