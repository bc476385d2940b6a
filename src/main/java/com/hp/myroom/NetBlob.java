/*
 * Tracks one data blob split into fixed-size carts of 4000 bytes for TCP or 1400 for UDP. init
 * sizes the cart count and a bit map with one bit per cart. On the receiving side, addPacket
 * copies each cart to its offset and reports when every bit is set. sendAck writes that map back
 * to the sender.
 */
package com.hp.myroom;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NetBlob
{
	int streamId;
	int blobId;
	int cartSize;
	int pktcnt;
	VBits map;
	int len;
	int pktpos;
	byte protocol;
	byte [] data = null;

	final static int SP_TCP = 0;
	final static int SP_UDP = 1;

	final static int TCP_TRAIN_SIZE = 50;
	final static int TCP_CART_SIZE = 4000;

	final static int UDP_TRAIN_SIZE = 20;
	final static int UDP_CART_SIZE = 1400;
	
	int remainder;
	boolean done;
	boolean recvside;
	boolean needToSendAck;
	boolean sent;

	NetBlob(int _streamId, int _blobID, int _size, byte _protocol)
	{
		streamId = _streamId;
		blobId = _blobID;
		protocol = _protocol;
		init(null, _size);
	}

	void init(byte [] _data, int _size)
	{
		needToSendAck = false;
		data = _data;
		len = _size;
		if (protocol == SP_TCP)
		{
			cartSize = TCP_CART_SIZE;
		}
		else
		{
			cartSize = UDP_CART_SIZE;
		}
		pktpos = 0;
		done = false;
		sent = false;
		if (data == null)
		{
			recvside = true;
			data = new byte[len];
		}
		else
		{
			recvside = false;
		}
		// Worked example: a TCP blob of 9000 bytes gives 2 full carts with 1000 bytes left over,
		// so pktcnt becomes 3; a blob of 0 bytes still counts as 1 cart.
		if (len >= cartSize)
		{
			pktcnt = len/cartSize;
			remainder = len - pktcnt*cartSize;
			if (remainder > 0)
			{
				pktcnt++;
			}
		}
		else
		{
			pktcnt = 1;
			remainder = len;
		}
		map = new VBits(pktcnt);
	}

	/**
	 * Returns true only when this cart completes the map; out-of-range indexes and repeated carts
	 * change nothing except the copied bytes.
	 */
	boolean addPacket(int _idx, ByteBuffer _b, int _len)
	{
		boolean result = false;
		if ((_idx >= 0 ) && (_idx < pktcnt))
		{
			pktpos = _idx;
			map.setBit(_idx);
			int dataPos = _idx * cartSize;
			_b.get(data, dataPos, _len);
			result = true;
			int i = 0;
			while (i < pktcnt)
			{
				if (!map.isSet(i))
				{
					result = false;
					break;
				}
				i++;
			}
		}
		return result;
	}

	public void sendAck(QObjMsg _m) throws IOException
	{
		if (recvside)
		{
			// This means we're the receiver - so we need to send an ack
			_m.addUint16(blobId);
			if (done)
			{
				_m.addInt32(0);
			}
			else
			{
				_m.addInt32(map.byteCount);
				_m.addBytes(map.bitmap, 0, map.byteCount);
			}
		}
	}
}
