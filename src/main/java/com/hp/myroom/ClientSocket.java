/*
 * Keeps one TLS connection open to a target host and port, and splits the work between two
 * threads: run() connects and then acts as the writer loop, while ReadThread reads the stream and
 * cuts it into framed messages. Callers must run initializeSSL before connecting, set a
 * MessageReceiver, then start run() on its own thread. Outgoing messages and internal thread
 * messages go into two queues guarded by lock; each producer notifies lock, and the writer wakes
 * at least every 2 seconds to drain both. Incoming data messages are handed to the receiver, blob
 * traffic goes to a StreamMgr, and read timeouts turn into pings. When the loop ends, the receiver
 * is told whether an established connection was lost or none was ever made.
 */
package com.hp.myroom;

import android.content.Context;
import android.os.Message;

import com.hp.myroom.util.Constants;
import com.hp.myroom.util.Logmr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ClientSocket implements Runnable
{
	/**
	 * Base64 body of an X.509 certificate. parseString adds the PEM markers, and initializeSSL
	 * stores the result under the alias "ro".
	 */
	private final static String MYRO="MIIFYjCCBEqgAwIBAgIDAbUaMA0GCSqGSIb3DQEBBQUAMIIBIjELMAkGA1UEBhMCVVMxEzARBgNVBAgTCkNhbGlmb3JuaWExEjAQBgNVBAcTCVJvc2V2aWxsZTEgMB4GA1UEChMXSGV3bGV0dC1QYWNrYXJkIENvbXBhbnkxHjAcBgNVBAsTFUhQIEVkdWNhdGlvbiBTZXJ2aWNlczE/MD0GA1UECxM2KGMpMjAwNSBIZXdsZXR0LVBhY2thcmQsIEluYy4sIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MRkwFwYDVQQLExBSb290IENlcnRpZmljYXRlMSYwJAYDVQQDEx1IZXdsZXR0LVBhY2thcmQgVmlydHVhbCBSb29tczEkMCIGCSqGSIb3DQEJARYVVGVhbS1WQ0Bncm91cHMuaHAuY29tMB4XDTE0MDUwMTE5MzUyNFoXDTI5MDUxMjE5MzUyNFowggEiMQswCQYDVQQGEwJVUzETMBEGA1UECBMKQ2FsaWZvcm5pYTESMBAGA1UEBxMJUm9zZXZpbGxlMSAwHgYDVQQKExdIZXdsZXR0LVBhY2thcmQgQ29tcGFueTEeMBwGA1UECxMVSFAgRWR1Y2F0aW9uIFNlcnZpY2VzMT8wPQYDVQQLEzYoYykyMDA1IEhld2xldHQtUGFja2FyZCwgSW5jLiwgRm9yIGF1dGhvcml6ZWQgdXNlIG9ubHkxGTAXBgNVBAsTEFJvb3QgQ2VydGlmaWNhdGUxJjAkBgNVBAMTHUhld2xldHQtUGFja2FyZCBWaXJ0dWFsIFJvb21zMSQwIgYJKoZIhvcNAQkBFhVUZWFtLVZDQGdyb3Vwcy5ocC5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCpIYXM35/6+0Zm1Ncydwd86fN2AupHQ68rTkklPBlvtcw+YcuX+D9IP79yqsIKGpW+Kh0TS5Euqr2H9M4Aw7U14P8NuyBz0jRfmiC/1kTEXlmbOUf+BLmEMBIzdAi1jycrrCCtC4c6LpCAkvRxJ2rsAipNIKMiJf/j6BiZX1g8EaENhRVIoKWXdxFldSqlNKeVvUvdJo442F+LAo6XcSz0S29YIAfRGegR67YNYqRMNXGnqrlMa/UEZU6IEaso8a6kXiTNhjMplDRVYcvKKXjofeEFjHm4RdVvi102WTVpbp8D5aQQht8DQKtmcV1UIbQu/KXmUZKK1wKmGePxC1oHAgMBAAGjgZwwgZkwDwYDVR0TAQH/BAUwAwEB/zAyBglghkgBhvhCAQ0EJRYjIkhQIFZpcnR1YWwgUm9vbXMgUm9vdCBDZXJ0aWZpY2F0ZSIwHQYDVR0OBBYEFJQHPyYOXlk8G1c+sU/QIHr+PwwiMA4GA1UdDwEB/wQEAwIB5jAjBgNVHREBAf8EGTAXgRVUZWFtLVZDQGdyb3Vwcy5ocC5jb20wDQYJKoZIhvcNAQEFBQADggEBAB0ZLpVZC3C9aTlnax375X+SZ9GUJAUN1897Zo9KDRroKDNvRQVAJ+JVwBjctZZ7HIaxZJOJXRMty3tZxvLbjHAo+Q6HJ/FjgoniF/UQGqNrIzqg0ZTZz6XJfhx9moqyFTZFdjRhKPdihRjl3CSbhVfpyjPvL1+lAFytvzy8d1BAPItSEi1sBZxKipm1RDLOpNNK/dOWmPCgkkQr5vNckD3TcFKjGFX0wVSG0h7ldqIq+PPOTsf/zu/P8y8se8PPlyFwCVAdDg4ES8NDeB/Pq0NRCm9G+IL27Zq8nCN70zRfG4mhZk5A/DrNk+DQ27DR6vblS+8xbOLy34Hakutgrl4=";
	/**
	 * Base64 body of a second X.509 certificate, stored by initializeSSL under the alias "ca".
	 */
	private final static String MYCA="MIIG6zCCBdOgAwIBAgIDAbUbMA0GCSqGSIb3DQEBBQUAMIIBIjELMAkGA1UEBhMCVVMxEzARBgNVBAgTCkNhbGlmb3JuaWExEjAQBgNVBAcTCVJvc2V2aWxsZTEgMB4GA1UEChMXSGV3bGV0dC1QYWNrYXJkIENvbXBhbnkxHjAcBgNVBAsTFUhQIEVkdWNhdGlvbiBTZXJ2aWNlczE/MD0GA1UECxM2KGMpMjAwNSBIZXdsZXR0LVBhY2thcmQsIEluYy4sIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MRkwFwYDVQQLExBSb290IENlcnRpZmljYXRlMSYwJAYDVQQDEx1IZXdsZXR0LVBhY2thcmQgVmlydHVhbCBSb29tczEkMCIGCSqGSIb3DQEJARYVVGVhbS1WQ0Bncm91cHMuaHAuY29tMB4XDTE0MDUwMTE5MzUyNFoXDTI0MDUwODE5MzUyNFowggE9MQswCQYDVQQGEwJVUzETMBEGA1UECBMKQ2FsaWZvcm5pYTESMBAGA1UEBxMJUm9zZXZpbGxlMSAwHgYDVQQKExdIZXdsZXR0LVBhY2thcmQgQ29tcGFueTEeMBwGA1UECxMVSFAgRWR1Y2F0aW9uIFNlcnZpY2VzMT8wPQYDVQQLEzYoYykyMDA1IEhld2xldHQtUGFja2FyZCwgSW5jLiwgRm9yIGF1dGhvcml6ZWQgdXNlIG9ubHkxHjAcBgNVBAsTFUNlcnRpZmljYXRlIEF1dGhvcml0eTE8MDoGA1UEAxMzSGV3bGV0dC1QYWNrYXJkIFZpcnR1YWwgUm9vbXMgQ2VydGlmaWNhdGUgQXV0aG9yaXR5MSQwIgYJKoZIhvcNAQkBFhVUZWFtLVZDQGdyb3Vwcy5ocC5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDJ5UodIAeMqHDl4V+aG968KPxuMq4wf7u5hueOV8wb2bgF5Egvvfp6muaiC3EHfadFCnQaKi5h+amXmwlSHV0tW0NXlUzljt0WZkui1FrStrEwEJjC5wZWQlrNHTrNwGlFnk+WfyqOGSSYCnIAL0eqd8oU6SRbqZCceFo1SEbOpVIYuBsIrTdbqOiJGRu3ntGsbJQAHvrCrltuQ1Hc9nkLu8n6rHfO4mrW4KdVzz7MBdzu4w9+xYCv4L3steN9oBMpTnZBiGP+F8VIe7jCMJSPQ+eUfMRtZ8/i6dyNZjT5T2333XTpVeVluSP1GjThAuKCBZ3HBOkzAm/F2zZdC4j5AgMBAAGjggIJMIICBTAPBgNVHRMBAf8EBTADAQH/MEQGCWCGSAGG+EIBDQQ3FjUiSFAgVmlydHVhbCBSb29tcyBDZXJpdGlmaWNhdGUgQXV0aG9yaXR5IENlcnRpZmljYXRlIjAdBgNVHQ4EFgQUIEhcpPkgGDB0aAnH1pYqdMIGnKcwggFWBgNVHSMEggFNMIIBSYAUlAc/Jg5eWTwbVz6xT9Agev4/DCKhggEqpIIBJjCCASIxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlhMRIwEAYDVQQHEwlSb3NldmlsbGUxIDAeBgNVBAoTF0hld2xldHQtUGFja2FyZCBDb21wYW55MR4wHAYDVQQLExVIUCBFZHVjYXRpb24gU2VydmljZXMxPzA9BgNVBAsTNihjKTIwMDUgSGV3bGV0dC1QYWNrYXJkLCBJbmMuLCBGb3IgYXV0aG9yaXplZCB1c2Ugb25seTEZMBcGA1UECxMQUm9vdCBDZXJ0aWZpY2F0ZTEmMCQGA1UEAxMdSGV3bGV0dC1QYWNrYXJkIFZpcnR1YWwgUm9vbXMxJDAiBgkqhkiG9w0BCQEWFVRlYW0tVkNAZ3JvdXBzLmhwLmNvbYIDAbUaMA4GA1UdDwEB/wQEAwIC5DAjBgNVHREBAf8EGTAXgRVUZWFtLVZDQGdyb3Vwcy5ocC5jb20wDQYJKoZIhvcNAQEFBQADggEBAAyDE3N6rNVd14HMugqWilEmVg3o0aU5ujV4xg3rU+kgN1yZsZCDdZWsY4lCqKqJ2admbWUnHxR6/nwwOlb5mA6Qe4dxmno2rO7hnwVFogfFie7xrAQmP44FsQ2/6+ny7UFInj+GuAguIcu5OX56tDXiDv/GFOUx4AA7wbtM98ea3XsJW6kjMsRR7icCaE9o7yoTwXHVazKJ3bZMRkLOAEMPEknoNhGRzlhFjl7qmilfWpwtdHnYiEd/p/nB3YItgs4SW4UHH3KUfOIDg27xgM/OgQyzpFsp6mW1FbLfBDG+hqsOy3u6g6zhOGDocjtGod/tvc48tx5lSe4tzf3ABdY=";
	/**
	 * Shared by every instance and set only by initializeSSL. makeSocket reads it when it first
	 * builds sslContext, so initializeSSL has to run before the first connection attempt.
	 */
	private static TrustManagerFactory _tmf; 
	
	/**
	 * Builds a trust manager factory whose only trust anchors are the two built-in certificates.
	 * Connections made from it therefore accept only server chains that lead to one of them. Any
	 * parse or keystore error is thrown to the caller, and _tmf is then left unset or at its
	 * earlier value.
	 */
	static public void initializeSSL(Context ctx) throws Exception
	{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
	
		// creating a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	
		// Loading with a null stream creates an empty keystore; it must be loaded before
		// setCertificateEntry can be called.
		keyStore.load(null, null);
		Certificate ca=parseString(cf, MYCA);
		keyStore.setCertificateEntry("ca", ca);
		Certificate ro=parseString(cf, MYRO);
		keyStore.setCertificateEntry("ro", ro);
	
		// creating a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		_tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		_tmf.init(keyStore);
	}
	/**
	 * Wraps a bare base64 certificate body in PEM begin and end lines so the X.509 factory can
	 * decode it. The stream is closed in the finally block even when parsing throws.
	 */
	private static Certificate parseString(CertificateFactory cf, String data) throws Exception
	{
		String cert="-----BEGIN CERTIFICATE-----\n";
		cert+=data;
		cert+="\n-----END CERTIFICATE-----\n";
		
		InputStream caInput = new ByteArrayInputStream(cert.getBytes());
			Certificate ca;
		try {
		    ca = cf.generateCertificate(caInput);
		} finally {
		    caInput.close();
		}
		return ca;
	}
	
	/**
	 * Output stream that exposes its backing array, so framed messages can be parsed in place
	 * without copying. Only the first size() bytes of getBuffer() hold data; the array may be
	 * longer.
	 */
	class MyByteArray extends ByteArrayOutputStream
	{
		public MyByteArray(int _alloc)
		{
			super(_alloc);
		}
	
		public byte[] getBuffer()
		{
			return buf;
		}
	}
	
	/**
	 * Reader loop that runs on its own thread. It ends when running is cleared by the writer, the
	 * socket disconnects, the stream ends, or any error other than a timeout occurs.
	 */
	class ReadThread implements Runnable
	{
		/**
		 * Cleared by the writer loop when it shuts down; it is checked once per read, so the
		 * reader stops after its current read returns.
		 */
		public boolean running;
		private DataInputStream din=null;
		/**
		 * Receives each raw read. Its bytes are parsed straight away or copied into msgbuffer
		 * before the next read overwrites them.
		 */
		private byte[] readBuf=new byte[8192];
	
		/**
		 * Holds bytes of an incomplete message, such as a partial header or a body, carried from
		 * one read to the next; lookForCompleteMsg keeps it empty whenever no bytes are pending.
		 */
		MyByteArray msgbuffer=new MyByteArray(8192);
	
	    @Override
	    public void run()
	    {
	    	running=true;
	    	
    		// Tells the receiver the connection is usable before the first read blocks.
    		if(socket!=null && socket.isConnected())
    		{
    			// Socket ready
    			Message msg=new Message();
    			msg.what=TMSG_SOCKET_READY;
    			messageReceiver.sendThreadMesssage(msg);
    		}

	        InputStream in = null;
			try {
				if(socket!=null)
					in = socket.getInputStream();
			} catch (IOException e) {
				Logmr.internal(e);
				return;
			}

	        if(in!=null)
	        	din = new DataInputStream(in);
	    			
			if(din!=null)
			{
				// Each read blocks for at most the 10 second socket timeout set in makeSocket, so
				// a quiet connection still comes back here regularly.
				while(running && socket!=null && socket.isConnected())
				{
					try
					{
						int readAmount=din.read(readBuf, 0, readBuf.length);
						// The peer closed the stream, so the read thread ends and stops the writer
						// loop, which reports the lost connection.
						if(readAmount==-1){
							// Read returned end-of-stream, stop reading.
							terminate();
							return;
						}else if(readAmount>0)
							lookForCompleteMsg(readAmount);
					}
					catch(SocketTimeoutException e)
					{
						// No data for the whole timeout window queues a ping through the writer's
						// thread queue; the server's traffic then refreshes lastMessageTime.
						postPing();
					} 
					catch(Exception e)
					{
						Logmr.internal(e);
						// terminate here is the outer ClientSocket's method, so any read failure
						// also stops the writer loop and leads to the lost-connection report.
						terminate();
						return;
					}
				}
				readBuf=null;
				msgbuffer=null;
			}
	    }

		/**
		 * Parses at most one framed message from the bytes now available, then recurses on
		 * whatever follows it. When msgbuffer already holds pending bytes, the new read is
		 * appended and parsing works on msgbuffer's array; otherwise it works directly on readBuf.
		 * The size field counts the whole message including the 7-byte header, so a message is
		 * complete once that many bytes are available. A size below the header length is rejected
		 * with an IOException, which ends the reader.
		 */
		private void lookForCompleteMsg(int _readAmount) throws IOException
		{
			int sizeAvailable=_readAmount;
			byte[] bytes=readBuf;

			boolean using_msgbuffer=false;
			ByteBuffer byteBuf;

			if(msgbuffer.size()>0)
			{
				using_msgbuffer=true;
				msgbuffer.write(readBuf, 0, _readAmount);
				sizeAvailable=msgbuffer.size();

				// Pending bytes plus this read still do not cover a header, so wait for more.
				if(sizeAvailable<OBJMSG_HDR_SIZE)
					return;

				bytes = msgbuffer.getBuffer();
				byteBuf = ByteBuffer.wrap(bytes, 0, sizeAvailable);
			}else
			{
				// A read shorter than a header is held back until the rest arrives.
				if(sizeAvailable<OBJMSG_HDR_SIZE)
				{
					msgbuffer.write(readBuf, 0, _readAmount);
					return;
				}

				byteBuf = ByteBuffer.wrap(readBuf, 0, sizeAvailable);
			}

			if(byteBuf.limit()>=OBJMSG_HDR_SIZE)
			{
				// Header: one leading byte, then message size and opcode
				byteBuf.get();
				// Header layout is 1 + 4 + 2 = 7 bytes, which is OBJMSG_HDR_SIZE. The size is a
				// big-endian int, and the opcode is an unsigned 16-bit value read as a char.
				int sizeMsg=byteBuf.getInt();
				int opcode=byteBuf.getChar();

				if(sizeMsg<OBJMSG_HDR_SIZE)
					throw new IOException("Invalid message size: "+sizeMsg);

				if(sizeMsg<=sizeAvailable)
				{
					// Only a complete message refreshes this timestamp; isValid uses it to judge
					// whether the link is alive.
					lastMessageTime=System.currentTimeMillis();

					if(opcode==OP_NET_BLOB || opcode==OP_ACK_BLOB || opcode==OP_DEL_BLOB || opcode==OP_NET_BLOB_ERROR)
					{
						// Blob messages go to streamMgr under its own monitor, because the writer
						// thread calls streamMgr.ack() under the same monitor.
						synchronized(streamMgr)
						{
							streamMgr.handleNetworkMessage(opcode, byteBuf);
						}
						if(opcode==OP_NET_BLOB || opcode==OP_NET_BLOB_ERROR)
						{
							// pendingAck lets only one ack request be outstanding. It is cleared
							// when a TMSG_DO_ACK is taken from this class's thread queue and
							// streamMgr.ack() has run, so several blobs read before that share one
							// ack.
							if(!pendingAck)
							{
								pendingAck=true;
								Message msg=new Message();
								msg.what=TMSG_DO_ACK;
								messageReceiver.sendThreadMesssage(msg);
							}
						}
					}else if(opcode!=OP_PING)
					{
						if(messageReceiver!=null)
						{
							// Pings are dropped without being forwarded. Every other opcode is
							// wrapped with its full size and sent to the receiver as TMSG_QOBJMSG.
							QObjMsg objMsg = new QObjMsg(bytes, sizeMsg, true);

							Message msg=new Message();
							msg.what=TMSG_QOBJMSG;
							msg.obj=objMsg;
							messageReceiver.sendThreadMesssage(msg);
						}
					}

					// Only one message is handled per call. The bytes past it are moved to the
					// front of msgbuffer, and a further call handles a message they hold. For
					// example, with 30 available and sizeMsg 20, 10 bytes are copied from offset
					// 20.
					int leftover=sizeAvailable-sizeMsg;
					msgbuffer.reset();
					if(leftover>0)
						msgbuffer.write(bytes, sizeMsg, leftover);
					if(msgbuffer.size()>=OBJMSG_HDR_SIZE)
						lookForCompleteMsg(0);
				}else
				{
					// Incomplete body: a direct read is saved for later. A msgbuffer read is
					// already stored, because it was appended above.
					if(!using_msgbuffer)
						msgbuffer.write(readBuf, 0, _readAmount);
				}
			}
		}


	}


	
	public int port=5228;
	public String target;
	/**
	 * Shared by both threads. The writer loop nulls it on shutdown, and the reader's null checks
	 * then end its loop.
	 */
	public SSLSocket socket=null;
	public SSLContext sslContext=null;
	/**
	 * Set once makeSocket has an output stream, whether or not the session was verified. The final
	 * report uses it to choose between lost-connection and can't-connect.
	 */
	boolean wasConnected=false;
	boolean connected=false;
	boolean secured=false;
	public boolean running;
	private DataOutputStream dout=null;
	/**
	 * Outgoing messages, filled by any thread and drained by the writer thread; every access that
	 * changes it holds lock.
	 */
	private LinkedList<QObjMsg> sendList=new LinkedList<QObjMsg>();
	/**
	 * Internal requests for the writer thread, such as TMSG_DO_ACK and TMSG_SEND_PING, guarded by
	 * lock like sendList.
	 */
	private LinkedList<Message> threadMsgList=new LinkedList<Message>();
	private MessageReceiver messageReceiver=null;
	public boolean pendingAck=false;
	private ReadThread readThread=null;
	
	private StreamMgr streamMgr=new StreamMgr();
	/**
	 * Starts at 0, so isValid reports false until the first complete message arrives.
	 */
	private long lastMessageTime=0;
	
	/**
	 * Monitor for both queues and the writer's 2 second wait; notify wakes the writer early.
	 */
	private Object lock=new Object();

	/**
	 * Safe to call from either thread. The writer wakes immediately, sees running false, and goes
	 * through its shutdown steps.
	 */
	public void terminate()
	{
		running=false;
		synchronized(lock)
		{
			lock.notify();
		}
	}

	/**
	 * True only while running and within 12 seconds of the last complete message. For example, a
	 * message 11,000 ms ago gives true, and one 12,000 ms ago gives false. With reads timing out
	 * every 10 seconds, one ping round trip is enough to keep it valid.
	 */
	public boolean isValid()
	{
		boolean valid=false;
		
		if(running)
		{
			long curTime=System.currentTimeMillis();
			if(curTime-lastMessageTime<12000)
				valid=true;
		}
		
		return valid;
	}
	
	/**
	 * The same receiver also gets streamMgr's notifications; run() does nothing unless one has
	 * been set.
	 */
	public void setMessageReceiver(MessageReceiver _messageReceiver)
	{
		messageReceiver=_messageReceiver;
		streamMgr.messageReceiver=_messageReceiver;
	}

	public void setTarget(String _dest, int _port)
	{
		target=_dest;
		port=_port;
	}
	
	public boolean isConnected()
	{
		if(socket==null) return false;
		return socket.isConnected();
	}
	
	/**
	 * Connects, and only for a verified session starts the reader and loops until running is
	 * cleared or the socket disconnects. Ping and ack requests are processed after the send queue
	 * is drained, so anything they queue is written on the next pass. An IOException from
	 * thread-message handling or an interrupt also ends the loop. Shutdown then stops the reader,
	 * closes and nulls the socket, and reports to the receiver.
	 */
	@Override
	public void run() 
	{
		if(messageReceiver!=null)
		{
			running=true;
			makeSocket();
			if(secured)
			{
				readThread=new ReadThread();
				new Thread(readThread).start();				
				try {
					while(running && socket.isConnected())
					{
						synchronized (lock)
					    {
							// The wait is bounded, so a notify that comes while the writer is busy
							// elsewhere delays work by at most 2 seconds.
							lock.wait(2000);
						}
						
						while(!sendList.isEmpty())
						{
							checkForSend();
						}
						
						while(!threadMsgList.isEmpty())
						{
							checkForThreadMsg();
						}
						if(socket==null)
							break;
					}
		    	} catch (InterruptedException e) {
					Logmr.internal(e);
				} catch (IOException e)
		    	{
		    		Logmr.internal(e);
				}
				connected=false;
				running=false;
				if(readThread!=null)
				{
					// The reader stops after its current read returns, within the 10 second
					// timeout at most.
					readThread.running=false;
					readThread=null;
				}
				if(socket!=null)
				{
					try {
						socket.close();
					} catch (IOException e) {
						Logmr.internal(e);
					}
					socket=null;
				}
			}	
			// Also reached when connecting fails or the session is not verified. It reports
			// TMSG_CANT_CONNECT unless some earlier makeSocket call had opened streams.
			if(messageReceiver!=null)
			{
				Message msg=new Message();
				if(wasConnected)
					msg.what=TMSG_LOST_CONNECTION;
				else
					msg.what=TMSG_CANT_CONNECT;
				messageReceiver.sendThreadMesssage(msg);
			}
		}	
	}
	
	
	/**
	 * Only messages marked complete are queued; any other message is dropped without notice. Pings
	 * are not logged, so the 10 second keepalive does not fill the log.
	 */
	public void sendNetworkMessage(QObjMsg _msg)
	{
		if(_msg.opcode!=OP_PING)
			Logmr.d(Constants.LOGCAT_NETWORK, "Send: "+Integer.toString(_msg.opcode));
		
		if(_msg.complete)
		{
			synchronized(lock)
			{
				sendList.add(_msg);
				lock.notify();
			}
		}
		
	}
	
	public void sendThreadMesssage(Message _threadMsg)
	{
		synchronized(lock)
		{
			threadMsgList.add(_threadMsg);
			lock.notify();
		}
	}
	
	/**
	 * The snapshot is taken under lock and handled outside it, so producers can keep queueing
	 * while ack or ping work runs. Requests of any other kind are discarded.
	 */
	private void checkForThreadMsg() throws IOException
	{
		if(!threadMsgList.isEmpty())
		{
			Message[] tempArray;
			synchronized(lock)
			{
				tempArray = threadMsgList.toArray(new Message[0]);
				threadMsgList.clear();
			}
			
			for(Message tmsg:tempArray)
			{
				if(tmsg.what==TMSG_DO_ACK)
				{
					synchronized(streamMgr)
					{
						streamMgr.ack();
					}
					pendingAck=false;
				}else if(tmsg.what==TMSG_SEND_PING)
				{
					sendPing();
				}
				
			}
		}
	}
	
	/**
	 * Copies and clears the queue under lock, then writes outside it, so slow socket writes never
	 * block threads calling sendNetworkMessage. A failed write is logged and the remaining
	 * messages are still attempted.
	 */
	private void checkForSend()
	{
		if(!sendList.isEmpty())
		{
			QObjMsg[] tempArray;
			synchronized(lock)
			{
				tempArray = sendList.toArray(new QObjMsg[0]);
				sendList.clear();
			}

			for(QObjMsg m:tempArray)
			{
				try {
					dout.write(m.data(),0,m.size());
				} catch (IOException e) {
					Logmr.internal(e);
				}
			}
		}
	}
	
	
	/**
	 * Builds and finishes a ping message, then queues it like any other outgoing message; it is
	 * written on a later pass of the writer loop.
	 */
	private void sendPing()
	{
		if(socket!=null)
		{
			try {
				QObjMsg m=new QObjMsg(OP_PING);
				m.finishMsg();
				sendNetworkMessage(m);
			} catch (IOException e) {
				Logmr.internal(e);
			}
		}
	}
	
	/**
	 * Called from the reader thread. The request goes through the thread queue so the writer
	 * thread is the one that builds and sends the ping.
	 */
	public void postPing()
	{
		Message msg=new Message();
		msg.what=TMSG_SEND_PING;
		sendThreadMesssage(msg);
	}
	
	/**
	 * Reuses the current socket if it is still open and connected; otherwise it closes any
	 * half-open one and opens a new TLS socket. sslContext is built once from _tmf and reused on
	 * later calls. Any exception is only logged, and secured then stays false, so run() skips the
	 * reader and reports failure.
	 */
	public void makeSocket()
	{
		try
		{
			Logmr.log(Constants.LOGCAT_NETWORK,"Connecting to %s at port %d",target,port);

			if(socket==null || socket.isClosed() || !socket.isConnected())
			{
				if(socket!=null && !socket.isClosed())
					socket.close();
	
				if(sslContext==null)
				{
					sslContext=SSLContext.getInstance(Constants.SSL_TLS);
					sslContext.init(null, _tmf.getTrustManagers(), null);
				}
			    SSLSocketFactory socketFactory = sslContext.getSocketFactory();
				if(socketFactory!=null)
				{
					socket = (SSLSocket) socketFactory.createSocket(target, port);
					if(socket!=null)
					{
						socket.setKeepAlive(true);
						// A 10 second read timeout drives the reader's ping on idle and bounds how
						// long the reader takes to notice shutdown.
						socket.setSoTimeout(10000);
						socket.setUseClientMode(true);
						socket.setTcpNoDelay(true);
						connected=true;
						Logmr.log(Constants.LOGCAT_NETWORK,"Connected successfully");
					}
				}
			}
	
			if(connected)
			{
				Logmr.log(Constants.LOGCAT_NETWORK, "Securing connection");
				// getSession() performs the TLS handshake if it has not happened yet. If the
				// handshake fails, it returns an invalid session rather than throwing, so
				// isValid() decides secured, together with the check that the certificate names
				// the host connected to.
				SSLSession session = socket.getSession();
				// Both the session and the host name check must pass; an unverified session stops
				// run() from starting the reader or writer loop.
				secured=session.isValid() && HttpsURLConnection.getDefaultHostnameVerifier().verify(target, session);
				if(secured)
					Logmr.log(Constants.LOGCAT_NETWORK, "Secured");
				else
					Logmr.log(Constants.LOGCAT_NETWORK, "Securing failed");
	
				OutputStream out=socket.getOutputStream();
				dout=new DataOutputStream(out);
				wasConnected=true;
			}

		}catch(Exception e)
		{
			Logmr.log(Constants.LOGCAT_NETWORK,"Connection failed with error %s",e.getMessage());
		}
	}




	public static final int OP_RESPONSE=9999;
	public static final int OP_PRE_AUTH_RESPONSE=9998;
	public static final int OP_HANDSHAKE_RESP=10001;


	
	/*
	 * Connection Opcodes
	 */

	public static final int OP_HANDSHAKE=10000;
	public static final int OP_KEEPALIVE=1;
	
	public static final int OP_ENTER_ROOM_V2=31104;
	public static final int OP_MS_ENTER_ROOM_RESPONSE=31105;
	public static final int OP_MS_ENTER_ROOM_REFUSED=145;
	public static final int OP_ES_REQ_ENTER_ROOM=31186;
	public static final int OP_ES_ROOM_ADD_USER=31187;
	public static final int OP_ENTER_BY_QUICK_KEY=31068;
	public static final int OP_RECEIVE_ROOM_INVITE=3333;
	public static final int OP_PULLED_INTO_ROOM_ENTER=31095;
	
	public static final int OP_CREATE_ROOM_KEY=31074;
	public static final int OP_CREATE_ROOM_KEY_RESP=31075;

	public static final int OP_IS_VALID_LINK=65511;

	public static final int OP_MOVED_ENTER_ROOM = 31173;
	public static final int OP_MOVE_TO_ROOM = 31175;
	public static final int OP_ROOM_EXIT = 31136;
	public static final int OP_EJECT = 130;
	public static final int OP_EJECT_ALL = 131;


	/**
	 * 1 marker byte + 4 size bytes + 2 opcode bytes; also the minimum legal message size checked
	 * by the reader.
	 */
	public static final int OBJMSG_HDR_SIZE=7;

	public static final int ERR_KEY_NOT_YET_VALID=20;
	public static final int ERR_KEY_EXPIRED=21;
	public static final int ERR_KEY_INVALID=22;
	


	/*
	 * Profile Image Opcodes
	 */
	public static final int OP_PROFILE_IMAGE_REQUEST=22101;
	

	public static final int OP_USER_INFO_CHANGED=31025;
	public static final int OP_PROFILE_IMAGE_RESPONSE=31054;
	public static final int OP_UPDATE_AVAILABLE=31066;

	/*
	 * User Presence Opcodes
	 */
	public static final int OP_GET_PRESENCE_INFO_RESP=31056;
	public static final int OP_AFK_STATUS=73;


	/*
	 * Room Occupants Opcodes
	 */
	public static final int OP_ROOM_DEL_USER=502;

	public static final int OP_GET_ROOM_LIST=22124;
	public static final int OP_GET_ROOM_LIST_RESPONSE=22125;

	
	/*
	 * Auth Opcodes
	 */
	public static final int OP_LOGON_EMAIL_V2=31089;
	public static final int OP_LOGON_KEY=31080;
	public static final int OP_LOGON_SUCCESS=31076;
	public static final int OP_LOGON_ELSEWHERE=1183;

	public static final int OP_RESET_PWD_V2=31010;




	/*
	 * Room Controls Opcodes
	 */
	public static final int OP_AUDIO=43;
	public static final int OP_LASER_INPUT=55;

	/*
	 * Video Controls Opcodes
	 */
	public static final int OP_START_VIDEO=100;
	public static final int OP_STOP_VIDEO=101;
	public static final int OP_PAUSE_VIDEO=102;
	public static final int OP_NEED_KEY_FRAME=39;

	/*
	 * Questions Controls Opcodes
	 */
	public static final int OP_TEXT_NOTES=60;
	public static final int OP_QUESTION_ADD=320;
	public static final int OP_QUESTION_ME_TOO=323;
	public static final int OP_QUESTION_DEL=321;
	public static final int OP_QUESTION_LIST=322;
	public static final int OP_QUESTION_DEL_ALL=324;
	public static final int OP_HAND_UP=56;
	public static final int OP_HAND_DOWN=57;
	public static final int OP_HAND_DOWN_ALL=58;

	public static final int OP_CHAT_LINE=200;
	public static final int OP_CHAT_DELETE=202;

	/**
	 * Sent by sendPing; when received, lookForCompleteMsg neither forwards nor logs it, but it
	 * still refreshes lastMessageTime.
	 */
	public static final int OP_PING=15;
	public static final int OP_PING_RESPONSE=16;

	public static final int OP_ROOM_SETTINGS=31107;
	public static final int OP_EVENT_INFO=31109;
	public static final int OP_EVENT_END=31110;




	
	/*
	 * NET BLOB Opcodes
	 */
	public static final int OP_NET_BLOB=21;
	public static final int OP_NET_BLOB_ERROR=13582;
	public static final int OP_DEL_BLOB=23;
	public static final int OP_STREAM_FRAME=24;


	public static final int OP_UPLOAD_CAB_V2 = 31090;
	public static final int OP_UPLOAD_CAB_NO_AUTH=31091;



	public static final int OP_CHAT_BULK=201;


	
	public static final int OP_CONTENT=700;
	public static final int OP_ACK_BLOB=22;

	
	public static final int OP_SET_CURRENT_CONTENT=701;

	public static final int OP_CHAT_TYPING=315;
	public static final int OP_ENTER_ROOM=300;
	
	
	/*
	 * User info change kinds
	 */
	public static final byte UIChangedUnknown=0;
	public static final byte UIChangedBuddies=1;
	public static final byte UIChangedRooms=2;
	public static final byte UIChangedNotifications=3;
	public static final byte UIChangedUserInfo=4;
	public static final byte UIChangedMajor=5;
	public static final byte UIChangedRoomAccess=6;
	
	
	/*
	 * Thread Messages
	 */
	public static final int TMSG_QOBJMSG                =100;
	public static final int TMSG_DO_ACK                 =101;
	public static final int TMSG_SOCKET_READY           =102;
	public static final int TMSG_SEND_QOBJMSG           =103;
	public static final int TMSG_MS_ENTER_ROOM_SUCCESS  =104;
	public static final int TMSG_DISPLAY_DBITEM         =105;
	public static final int TMSG_CHAT_LINE         		=106;
	public static final int TMSG_CHAT_BULK         		=107;
	public static final int TMSG_CHAT_DELETE_ALL        =108;
	public static final int TMSG_CHAT_USER_TYPING       =109;
	public static final int TMSG_ADD_USER               =110;
	public static final int TMSG_DEL_USER               =111;
	public static final int TMSG_DELAY_VIEW             =112;
	public static final int TMSG_ERROR_MSG              =113;


	public static final int TMSG_SUCCESS                =114;
	public static final int TMSG_HAND_UP                =118;
	public static final int TMSG_RECV_VIDEO_START       =119;
	public static final int TMSG_RECV_VIDEO_STOP        =120;
	public static final int TMSG_RECV_VIDEO_FRAME       =121;
	public static final int TMSG_USER_PROFILE_IMAGE     =117;
	public static final int TMSG_RECV_AUDIO             =116;

	public static final int TMSG_QUESTIONS_RELOAD       =129;
	public static final int TMSG_RECV_VIDEO_NEED_KEY    =130;
	public static final int TMSG_RECV_VIDEO_PAUSE       =144;

	public static final int TMSG_ADD_QUESION            =126;
	public static final int TMSG_DEL_QUESION            =127;
	public static final int TMSG_DEL_ALL_QUESIONS       =128;

	public static final int TMSG_DISPLAY_DBDATA         =200;
	public static final int TMSG_MS_ENTER_ROOM_ERROR    =201;

	public static final int TMSG_RELEASE_BITMAP         =124;
	public static final int TMSG_STREAM_REQUEST         =123;
	public static final int TMSG_FRAME_BITMAP           =122;
	public static final int TMSG_NOTES           		=125;
	public static final int TMSG_LOGON_ELSEWHERE		=152;



	public static final int TMSG_SUBITEMS_RECEIVED           =138;

	public static final int TMSG_SUBITEM_ADD           =137;
	public static final int TMSG_SUBITEM_DELETE           =139;
	public static final int TMSG_SUBITEM_MODIFY           =140;


	public static final int TMSG_DRIVE_AUDIO_PLAYER           =136;

	public static final int TMSG_UDP_SOCKET_READY           =132;
	public static final int TMSG_SEND_AUDIO     			 =131;
	public static final int TMSG_HAND_DOWN           =134;
	public static final int TMSG_ALL_HANDS_DOWN     =135;
	public static final int TMSG_LASER_PONTER           =145;
	public static final int TMSG_CLEAN           =146;
	/**
	 * Posted by run() when it ends without makeSocket ever having opened streams on a connection.
	 */
	public static final int TMSG_CANT_CONNECT           =147;
	public static final int TMSG_TRY_TO_RECONNECT           =148;

	/**
	 * Queued by postPing on a read timeout and handled by checkForThreadMsg on the writer thread.
	 */
	public static final int TMSG_SEND_PING     			=141;
	
	/**
	 * Posted by run() when it ends after makeSocket opened streams, including after the reader
	 * ends on end of stream or an error.
	 */
	public static final int TMSG_LOST_CONNECTION		=142;
	public static final int TMSG_NEED_EXIT              =143;

	
	public static final int TMSG_RESUME = 149;
	public static final int TMSG_SIGNIN_SUCCESS = 150;
	public static final int TMSG_UDP_TIMER = 133;
	public static final int TMSG_ROOOM_LIST = 151;
	
	public static final int TMSG_GOT_QUICK_KEY = 153;
	public static final int TMSG_ROOM_SETTINGS=157;
	public static final int TMSG_EVENT_INFO=155;
	public static final int TMSG_ROOM_INVITE=156;
	public static final int TMSG_EJECT=154;

	
}
