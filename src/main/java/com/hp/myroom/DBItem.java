/*
 * Plain record of one item in a room. recv fills every field from a QObjMsg in a fixed order: item
 * id, room id, parent id, data id, 16-bit sort index, name, 16-bit type and 32-bit size. That
 * order is the wire format.
 */
package com.hp.myroom;

import java.util.UUID;

public class DBItem {
	 public DBItem (UUID _itemID, long _roomID, UUID _parentID, UUID _dataID, int _sortIdx, String _name, int _type, int _size) {
		itemID	= _itemID;
	    roomID	= _roomID;
	    parentID = _parentID;
	    dataID = _dataID;
	    sortIdx = _sortIdx;
	    name = _name;
	    type = _type;
	    size = _size;
	 }

	 DBItem() {
 	}

	 void recv(QObjMsg _m) {
		 itemID = _m.readUuid();
		 roomID = _m.readUint64();
		 parentID = _m.readUuid();
		 dataID = _m.readUuid();
		 sortIdx = _m.readUint16();
		 name = _m.readString();
		 type = _m.readUint16();
		 size = (int)_m.readUint32();
	 }

	 public UUID 	itemID;		// primary key
	 public long 	roomID;
	 public UUID 	parentID;
	 public UUID 	dataID;
	 public int		sortIdx;
	 public String 	name;
	 public int 	type;
	 public int 	size;
}
