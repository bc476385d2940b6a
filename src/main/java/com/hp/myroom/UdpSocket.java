/*
 * Runs a UDP link to one server with a send loop on the calling thread and a separate reader
 * thread. Callers set the receiver and target and then run the object. Outgoing messages are
 * finished on the caller's thread, queued under lock and sent by the loop, which wakes on notify
 * or every 2 seconds. The reader checks each datagram's header, answers pings itself, records the
 * time of the last complete message for isValid and hands every other message to the receiver. A
 * read timeout makes the reader queue a ping, so a quiet server is still contacted.
 */
package com.hp.myroom;

import android.os.Message;

import com.hp.myroom.Native.Cipher;
import com.hp.myroom.Native.DirectBuffer;
import com.hp.myroom.util.Constants;
import com.hp.myroom.util.Logmr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class UdpSocket implements Runnable {

	private String target = "127.0.0.1";
	private int port = 5228;

	private DatagramSocket socket = null;
	private InetAddress serveraddr;
	/**
	 * Shared by the run loop and any sender thread. Adds, and the copy-and-clear in the check
	 * methods, happen under lock, which also serves as the loop's wake-up signal.
	 */
	private LinkedList<QObjMsg> sendList = new LinkedList<QObjMsg>();
	private LinkedList<Message> threadMsgList = new LinkedList<Message>();

	private MessageReceiver messageReceiver = null;
	private ReadThread readThread = null;
	private boolean running;
	private Object lock = new Object();

	public long userId;
	public long roomId;

	//A quick way to decide if U cannot talk to the server. 
	//0 is treated as not valid. 
	private long lastMessageTime = 0;
	
	Cipher cipher;

	@Override
	public void run() {

		// Without a receiver nothing happens, and the reader is never started.
		if (messageReceiver == null)
			return;

		running = true;
		makeSocket();
		readThread = new ReadThread();
		new Thread(readThread).start();
		try {
			while (running) {
				synchronized (lock) {
					// Wakes on a notify from a sender or from terminate, or after 2000 ms at most.
					lock.wait(2000);
				}
				// Without a socket (the host lookup or the socket failed) nothing is sent and
				// the loop ends below.
				while (socket != null && !sendList.isEmpty()) {
					checkForSend();
				}
				while (!threadMsgList.isEmpty()) {
					checkForThreadMsg();
				}
				if (socket == null) break;
			}
		} catch (InterruptedException e) {
			Logmr.internal(e);
		}
		// The socket is closed right after the flag is cleared, so a reader blocked in receive
		// exits through its exception path instead of waiting out the timeout.
		if (readThread != null) {
			readThread.running = false;
			readThread = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}

	}
	
	public void terminate() {
		running = false;
		synchronized (lock) {
			lock.notify();
		}
	}
	
	public boolean isValid() {
		long curTime = System.currentTimeMillis();
		// Valid only if a complete message arrived in the last 15000 ms (5 * 3 * 1000). While
		// lastMessageTime is still 0, the difference is the whole clock value, so a link that has
		// never heard back is invalid.
		return (curTime - lastMessageTime < 5 * 3 * 1000);
	}

	private void sendPing() {
		if (socket == null)
			return;		
		try {
			// Send ping
			QObjMsg m = new QObjMsg(ClientSocket.OP_PING);
			m.finishMsg();
			sendNetworkMessage(m);
		} catch (IOException e) {
			Logmr.internal(e);
		}
	}
	
	//When  socket times out, we might wnat to send a ping towards the server
	//This is in a thread safe way.
	public void postPing() {
		//Keep the Udp connection alive
		Message msg = new Message();
		msg.what = ClientSocket.TMSG_SEND_PING;
		sendThreadMesssage(msg);		
	}
	
	public void setMessageReceiver(MessageReceiver _messageReceiver) {
		messageReceiver = _messageReceiver;
	}

	public void setTarget(String _dest, int _port, byte[] _encryptionKey) {

		target = _dest;
		port = _port;
		
		// An empty key leaves cipher unchanged; it is null unless an earlier call set it.
		if (_encryptionKey.length > 0) {
			long seed = 58934;
			DirectBuffer key = DirectBuffer.allocateDirect(_encryptionKey.length);
			key.rewind();
			key.put(_encryptionKey, 0, _encryptionKey.length);
			cipher = new Cipher();
			cipher.init(key, _encryptionKey.length, seed);
		}

	}

	public void sendNetworkMessage(QObjMsg _msg) {
		// Finishing happens on the caller's thread before queuing, so the run loop only frames and
		// sends bytes.
		_msg.finishMsg(cipher);
		synchronized (lock) {
			sendList.add(_msg);
			lock.notify();
		}
	}

	public void sendThreadMesssage(Message _threadMsg) {
		synchronized (lock) {
			threadMsgList.add(_threadMsg);
			lock.notify();
		}
	}

	private void checkForThreadMsg() {

		if (!threadMsgList.isEmpty()) {
			Message[] tempArray;
			synchronized (lock) {
				// Copies and clears under lock and then works on the copy, so senders are not held
				// up while the batch is handled.
				tempArray = threadMsgList.toArray(new Message[threadMsgList.size()]);
				threadMsgList.clear();
			}
			for (Message tmsg : tempArray) {
				if (tmsg.what == ClientSocket.TMSG_SEND_PING) {
					sendPing();
				}
			}
		}
	}

	/*
	 * Check the sendList and process messages there.
	 */
	private void checkForSend() {

		if (!sendList.isEmpty()) {
			QObjMsg[] tempArray;
			synchronized (lock) {
				tempArray = sendList.toArray(new QObjMsg[sendList.size()]);
				sendList.clear();
			}
			for (QObjMsg m : tempArray) {

				//Use QObjMsg.size(). Do not create an intermediate message just find the total size. 
				int msgSize = m.size() + 16; // 16 = roomId(8) + userId(8)
				ByteArrayOutputStream out = new ByteArrayOutputStream(msgSize);
				DataOutputStream writer = new DataOutputStream(out);
				try {
					writer.writeLong(roomId);
					writer.writeLong(userId);
					writer.write(m.data(), 0, m.size());
				} catch (IOException e) {
					Logmr.internal(e);
				}
				byte[] outdata = out.toByteArray();
				DatagramPacket pkt = new DatagramPacket(outdata, outdata.length, serveraddr, port);
				try {
					socket.send(pkt);
				} catch (IOException e) {
					Logmr.internal(e);
				}
			}
		}
	}

	/*
	 * Reads the raw datagram packet buffers and does the reading/sending of
	 * message Looks for full messages and then posts them to messageReceiver
	 */
	class ReadThread implements Runnable {
		public boolean running;
		/**
		 * One buffer is reused for every receive; receive cuts a longer datagram to 8192 bytes.
		 */
		private byte[] readBuf = new byte[8192];

		@Override
		public void run() {
			running = true;
			if (socket != null) {
				Message msg = new Message();
				msg.what = ClientSocket.TMSG_UDP_SOCKET_READY;
				messageReceiver.sendThreadMesssage(msg);
			}
			if (socket != null) {
				Message msg = new Message();
				msg.what = ClientSocket.TMSG_UDP_SOCKET_READY;
				messageReceiver.sendThreadMesssage(msg);
			}
			// The 10000 ms socket timeout makes receive return at least every 10 seconds, so the
			// loop rechecks running and pings a quiet server.
			while (running && socket != null) {
				try {
					DatagramPacket pkt = new DatagramPacket(readBuf, readBuf.length);
					socket.receive(pkt);
					if (pkt.getLength() > 0) {
						lookForCompleteMsg(pkt.getLength());
					}
				} catch (SocketTimeoutException e) {
					//Ping the server periodically. 
					postPing();
				} catch (Exception e) {
					Logmr.internal(e);
					// Any error other than a timeout ends the reader for good, while the run loop
					// keeps going without it.
					return;
				}
			}
			readBuf = null;
		}

		private void lookForCompleteMsg(int _readAmount) throws IOException {
			int sizeAvailable = _readAmount;
			if (sizeAvailable < ClientSocket.OBJMSG_HDR_SIZE)
				return;

			// Header as read here: one control byte, a 4-byte big-endian total size, then a 2-byte
			// unsigned opcode. A packet shorter than OBJMSG_HDR_SIZE has already been ignored.
			ByteBuffer b = ByteBuffer.wrap(readBuf, 0, sizeAvailable);
			b.get(); // control byte, unused
			int sizeMsg = b.getInt();
			int opcode = b.getChar();
			// A datagram whose declared size exceeds the bytes received is dropped without
			// touching lastMessageTime. Any complete message, pings included, refreshes it.
			if (sizeMsg <= sizeAvailable) {
				lastMessageTime = System.currentTimeMillis();

				if (opcode == ClientSocket.OP_PING) {
					//If it is a ping, respond with a pong
					QObjMsg respMsg = new QObjMsg(ClientSocket.OP_PING_RESPONSE);
					respMsg.finishMsg();
					sendNetworkMessage(respMsg);
				} 
				else if (opcode == ClientSocket.OP_PING_RESPONSE || opcode == ClientSocket.OP_IS_VALID_LINK) {
					//responding to our ping. no need to do anything.				
				} else {
					// Only non-ping traffic reaches the receiver, built with the same cipher used
					// for sending.
					QObjMsg objMsg = new QObjMsg(readBuf, sizeMsg, cipher);
					Message msg = new Message();
					msg.what = ClientSocket.TMSG_QOBJMSG;
					msg.obj = objMsg;
					messageReceiver.sendThreadMesssage(msg);
				}
			}
		}
	}

	public void makeSocket() {
		try {
			if ((socket == null) || socket.isClosed()) {
				if ((socket != null) && !socket.isClosed())
					socket.close();
				// The host is resolved here, so an unknown host leaves socket null and the run
				// loop stops after its first pass.
				serveraddr = InetAddress.getByName(target);
				Logmr.log(Constants.LOGCAT_NETWORK, "Creating UDP socket for %s", serveraddr);
				this.socket = new DatagramSocket();
				if (socket != null) {
					Logmr.log(Constants.LOGCAT_NETWORK, "UDP socket bound to local address: %b", socket.isBound());
					socket.setSoTimeout(10000);
				}
			}
		} catch (UnknownHostException e) {
			Logmr.log(Constants.LOGCAT_NETWORK, "UDP socket creation failed with error %s", e.getMessage());
		} catch (SocketException e) {
			Logmr.log(Constants.LOGCAT_NETWORK, "UDP socket creation failed with error %s", e.getMessage());
		}
	}
}
