/*
 * Holds one room's id, name, access status, quick-key permission and owner name, filled either by
 * a constructor or by reading a QObjMsg in recv. recv reads, in order, a 64-bit id, the name
 * string, a status byte, a permission block and a settings block; the two static readers consume
 * those blocks. A quick key set through setRoomKey expires on the local clock. Sorting compares
 * the stored room name without regard to case.
 */
package com.hp.myroom;

public class RoomRecord implements Comparable<RoomRecord> {
	public static final byte RAowned	 	= 0;
	public static final byte RAoffered 		= 1;
	public static final byte RAaccepted 	= 2;
	public static final byte RAtemp		 	= 3;

	/**
	 * The bit number, in most-significant-bit-first order, checked in the permission bytes.
	 */
	private static final int RPcreateQuickKeys	= 7;

	public static final int KT_QUICK = 1;
	public static final int KT_DAY = 2;

	private static final int RSownerName 		= 6001;

	private long rid;
	
    private static final byte MsgDataTypeInt32	= 0x01;
    private static final byte MsgDataTypeString	= 0x02;
    private static final byte MsgDataTypeBool	= 0x03;
    private static final byte MsgDataTypeTimeSpan= 0x04;
    private static final byte MsgDataTypeByte	= 0x05;
    private static final byte MsgDataTypeInt16	= 0x06;
    private static final byte MsgDataTypeInt64	= 0x07;
    private static final byte MsgDataTypeTimeStamp	= 0x08;
     
	private String roomName;
	private String eventName = null;
	private byte   status;
	private boolean permQuickKeyCreate = false;
	private String ownerName;
	private String roomKey = "";
	private long keyExpiresTime = 0;
	
	public RoomRecord() {
		rid = -1;
		roomName = "";
		status = 0;
		ownerName = "";
		permQuickKeyCreate = false;
	}

	public RoomRecord( long _rid, String _roomName, byte _status, String _ownerName, boolean permQuickKeyCreate )
	{
		rid 	    = _rid;
		roomName 		= _roomName;
		status 	= _status;
		ownerName 	= _ownerName;
		this.permQuickKeyCreate = permQuickKeyCreate;
	}

	public long getRoomId() {
		return rid;
	}
	
	/**
	 * A non-null event name takes the place of the room name here, but not in toString or
	 * compareTo.
	 */
	public String getRoomName() { 
		if (eventName != null)
			return eventName;
		return roomName; 
	}

	public void setRoomName( String newName )
	{
		roomName = newName;
	}
	
	public void setEventName( String eventName ) {
		this.eventName = eventName;
	}
	
	public String getOwnerName() { return ownerName; }
	
	public byte getRoomAccessStatus() { return status; }

	public boolean getCanCreateQuickKey() { return permQuickKeyCreate; }
	
	/**
	 * Returns "" until setRoomKey has been called, since the expiry starts at 0, and again once
	 * the key has expired.
	 */
	public String getQuickKey() { 
		long curTime = System.currentTimeMillis();
		if (curTime > keyExpiresTime)
			return "";
		return roomKey; 
	}
	
	public String toString() { return roomName; }

	public void recv( QObjMsg _msg )
	{
		rid 		   = _msg.readUint64();

		roomName 		   = _msg.readString();
		status 	   = _msg.readByte();
		permQuickKeyCreate = readPermissionsAndCheckForQuickKey( _msg );
		ownerName 	   = readSettingsAndCheckForOwner( _msg );
	}
	
	public void setRoomKey( String _roomKey, byte keytype )
	{
		roomKey = _roomKey;
		keyExpiresTime = System.currentTimeMillis();
		// this is a bit done to account for some slop in the time offset between the
		// client and the server. We expire the key time 10 seconds before the server does
		// to be sure they don't get out of sync.
		int keyLifeSec = keytype == KT_DAY ? (24*60*60 - 10) : (5*60 - 10);
		keyExpiresTime += keyLifeSec * 1000;
	}

	public static boolean readPermissionsAndCheckForQuickKey(QObjMsg _msg)
	{
		// The count is a signed byte, so counts of 128 or more read as negative and are treated
		// like zero: the result is false.
		byte cntPermBytes =  _msg.readByte();
		if ( cntPermBytes <= 0) return false;
        byte[] permsAccessControl = new byte[cntPermBytes];
        _msg.readBytes( permsAccessControl, cntPermBytes );

        return havePermission( permsAccessControl, RPcreateQuickKeys);
	}

	
	public static boolean hasQuickKey( byte[] permsAccessControl )
	{
        return havePermission( permsAccessControl, RPcreateQuickKeys);
	}

	static  boolean havePermission( byte[] permissionsSet, int permission )
	{
		// For permission 7: byte 0, bit 7, mask 0x01. For permission 10: byte 1, bit 2, mask 0x20.
		// The array must reach that byte, or the lookup throws.
		byte idx =  (byte)( permission >> 3 );
        byte bit   = (byte)( permission & 0x7 );

        byte mask = (byte)( 1 << (7-bit) );
        return ( ( permissionsSet[idx] & mask ) != 0  );
	}
	
	private static class UserSetting
	{
		public long settingId;
		public byte dataType;
		public Object settingValue;
	}
	
	public static String readSettingsAndCheckForOwner(QObjMsg _msg)
	{
		String ownerName = "";
		// Each setting is a 32-bit id, a type byte and a value read according to that type. A type
		// not in the switch reads no value and leaves the value null.
		byte cntSettings = _msg.readByte();
		for ( int i=0; i < cntSettings; i++ )
		{
			UserSetting setting = new UserSetting();
			setting.settingId = _msg.readUint32();
			setting.dataType  = _msg.readByte();
			switch (setting.dataType )
			{
				case MsgDataTypeBool:
					setting.settingValue = _msg.readBool();
					break;
				case MsgDataTypeString:
					setting.settingValue = _msg.readString();
					break;
				case MsgDataTypeInt32:
					setting.settingValue = _msg.readUint32();
					break;
				case MsgDataTypeInt16:
					setting.settingValue = _msg.readUint16();
					break;
				case MsgDataTypeByte:
					setting.settingValue = _msg.readByte();
					break;
				case MsgDataTypeInt64:
					setting.settingValue = _msg.readUint64();
					break;
				case MsgDataTypeTimeSpan:
					setting.settingValue = _msg.readString();
					break;
				case MsgDataTypeTimeStamp:
					setting.settingValue = _msg.readUint64();
					break;
			}
			
			if (setting.settingId == RSownerName) {
				// When the id matches, the value is cast to String, so a non-string value throws
				// here. If the owner setting appears more than once, the last one wins.
				ownerName = (String)setting.settingValue;
			}
		}
		return ownerName;
	}

	/**
	 * Uses roomName, not getRoomName, so an event name does not affect the order.
	 */
	@Override
	public int compareTo(RoomRecord another) {
		return roomName.compareToIgnoreCase(another.roomName);
	}

}
