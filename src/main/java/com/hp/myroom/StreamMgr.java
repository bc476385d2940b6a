/*
 * Reassembles blobs that arrive split across network packets and delivers each finished blob to
 * messageReceiver in per-stream blob-id order. handleNetworkMessage parses the packet header and
 * hands the payload to receiveData, which collects packets in a NetBlob kept in blobsIn. A
 * complete blob becomes a QObjMsg, which recvMsg either posts at once or parks in its Stream from
 * inStreams until the missing ids arrive. ack reports every blob touched since the last call, and
 * messageReceiver must be set before any blob completes or ack finds work.
 */
package com.hp.myroom;

import android.os.Message;

import com.hp.myroom.util.Logmr;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class StreamMgr {

	public MessageReceiver messageReceiver = null;
	
	LinkedList<NetBlob> blobsIn = new LinkedList<NetBlob>(); 
	LinkedList<Stream>	inStreams = new  LinkedList<Stream>(); 

	public void handleNetworkMessage(int opcode, ByteBuffer b)
	{
		// 21: data packet, 13582: routed data packet prefixed with a user id
		if ((opcode == ClientSocket.OP_NET_BLOB) || 
			(opcode == ClientSocket.OP_NET_BLOB_ERROR))
		{
					
			if (opcode == ClientSocket.OP_NET_BLOB_ERROR)
			{
				if (b.remaining() < 8)
					return;
				// Error packets carry an extra 8-byte value before the usual header, and it is
				// read only to skip it.
				b.getLong();
			}			
			
			// stream id, blob id, index and length
			if (b.remaining() < 12)
				return;
			
			// getChar reads an unsigned 16-bit value, so stream and blob ids range from 0 to
			// 65535.
			int streamId = b.getChar();
			int blobId = b.getChar();
			int idx = b.getInt();
			int len = b.getInt();
			// Example: with 105 bytes left after the 12-byte header, len may be at most 100, which
			// leaves 5 bytes for the int total size and the byte protocol.
			int offset = b.position();
			// payload plus the trailing total size and protocol must fit in the packet
			if (idx < 0 || len < 0 || len > b.remaining() - 5)
				return;
			// total size and protocol follow the payload
			((Buffer) b).position(offset + len);
			int totsize = b.getInt();
			byte bProtocol = b.get();
			
			if (totsize < 0 || len > totsize)
				return;
			
			((Buffer) b).rewind();
			((Buffer) b).position(offset);
			
			receiveData(streamId, blobId, idx, b, len , totsize, bProtocol);
		}
		else if (opcode == ClientSocket.OP_DEL_BLOB)	// blob acknowledged
		{
			int streamId = b.getChar();
			int blobId = b.getChar();
			
			for (NetBlob b1 : blobsIn)
			{
				if (b1.streamId == streamId && b1.blobId == blobId)
				{
					if (!b1.done)
					{
					}
					// The removal inside the for-each is followed by an immediate return, so the
					// iterator is never advanced after the list changes.
					blobsIn.remove(b1);
					return;
				}
			}
		}
		
	}

	public void receiveData(int _streamId, int _blobId, int _idx,
			ByteBuffer _b, int _len , int _totsize, byte _bProtocol)
	{
		NetBlob b;
		for (NetBlob it: blobsIn)
		{
			if ((it.streamId == _streamId) && (it.blobId == _blobId))
			{
				b = it;
				
				// The flag is set even when the blob is already done, so repeated packets are
				// acknowledged again; a done blob stays in blobsIn until OP_DEL_BLOB removes it.
				b.needToSendAck = true;
				if (!b.done)
				{
					if (b.addPacket(_idx, _b, _len))
					{
						b.done = true;
						try {
							QObjMsg m = new QObjMsg(b.data, b.len, false );
							recvMsg(_streamId, _blobId, m);
						}
						catch (IOException e) {
							Logmr.internal(e);
						}
					}
					
				}
				return;
			}
		}
		
		b = new NetBlob(_streamId, _blobId, _totsize, _bProtocol);		
			
		blobsIn.add(b);
		
		// The second call finds the blob just added, so this recursion goes only one level deep.
		receiveData(_streamId, _blobId, _idx, _b, _len, _totsize, _bProtocol);
		
	}

	Stream incomingStream(int _streamId)
	{
		for (Stream it: inStreams)
		{
			if (it.streamId == _streamId)
			{
				return it;
			}
		}
		return null;
	}
	
	void recvMsg(int _streamId, int _blobId, QObjMsg _msg)
	{
		Stream stream = incomingStream(_streamId);	//get the incoming stream to use to verify data
		if (stream == null)
		{
			stream = new Stream(_streamId, 0L);
			stream.nextBlobId = 1;
            inStreams.add(stream);
		}
		
        // Example: with nextBlobId 1, blob 2 arrives and is queued. When blob 1 arrives the queue
        // is non-empty, so it is queued too, and sortMessages then posts 1 and 2, leaving
        // nextBlobId at 3.
        if ((_blobId == stream.nextBlobId) && (stream.incomingMsg.size() == 0))
        {
            stream.incrementBlobId();
            postMessage(_msg);
        }
        else
        {
            MsgOrder mo = new MsgOrder(_blobId, _msg);
            stream.incomingMsg.add(mo);
            sortMessages(stream);
        }
	}
	
	void sortMessages(Stream _stream)
	{
        MsgOrder m = null;
        for (MsgOrder it : _stream.incomingMsg)
        {
            if (it.idx == _stream.nextBlobId)
            {
                m = it;
                break;
            }
        }

        if (m != null)
        {
        	_stream.incrementBlobId();
        	postMessage(m.msg);
            _stream.incomingMsg.remove(m);

            sortMessages(_stream);
        }		
	}
	
	private void postMessage(QObjMsg _objMsg)
	{
		Message msg = new Message();
		msg.what = ClientSocket.TMSG_QOBJMSG;
		msg.obj = _objMsg;
		
		messageReceiver.sendThreadMesssage(msg);
	}

	private void sendNetworkMessage(QObjMsg _objMsg)
	{
		Message msg = new Message();
		msg.what = ClientSocket.TMSG_SEND_QOBJMSG;
		msg.obj = _objMsg;
		
		messageReceiver.sendThreadMesssage(msg);
	}

	
	public void ack()
	throws IOException
	{

		int respCount = 0;
		// The count is taken in a first pass because it is written ahead of the entries; both
		// passes test the same flag, so the count matches the entries written.
		for (NetBlob b : blobsIn)
		{
			if (b.needToSendAck)
			{
				respCount++;
			}
			
		}

		if (respCount != 0)
		{
			
			QObjMsg m = new QObjMsg(ClientSocket.OP_ACK_BLOB);
			m.addUint16(respCount);
			
			for (NetBlob b : blobsIn)
			{
				if (b.needToSendAck)
				{
					b.needToSendAck = false;
					m.addUint16(b.streamId);
					b.sendAck(m);
				}
				
			}
			
			m.finishMsg();
			
			sendNetworkMessage(m);
		}
		
	}


class MsgOrder
{
	int idx;
	QObjMsg msg;
	
	MsgOrder(int _idx, QObjMsg _msg)
	{
		idx = _idx;
		msg = _msg;
	}
}


class Stream 
{
	public int streamId;
	public long uid;
	public boolean sending;
	public int nextBlobId;
	public int width;
	public int height;
	
	LinkedList<MsgOrder> incomingMsg = new  LinkedList<MsgOrder>(); 
	
	Stream(int _streamId, long _userId)
	{
		streamId = _streamId;
		uid = _userId;
		sending = false;
		nextBlobId = 0;
		width = 0;
		height = 0;
	}

	int incrementBlobId()
	{
		// Wraps from 65535 to 0, matching the 16-bit blob ids.
		if (nextBlobId == 65535)
			nextBlobId = 0;
		else
			nextBlobId++;
		return nextBlobId;
	}

}

}
