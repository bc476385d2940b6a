/*
 * Decodes incoming video on its own Looper thread, where all stream bookkeeping happens inside
 * handleMessage. Start messages create a stream keyed by stream id and owner id, while stop and
 * pause remove it. Frame messages are parsed and fed to that stream's decoder, and a ready frame
 * goes to the receiver as a BitmapMessage. The receiver must send TMSG_RELEASE_BITMAP back before
 * that stream delivers another frame. Messages sent before run has created the handler, or after
 * the looper ends, are silently dropped.
 */
package com.hp.myroom;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hp.myroom.Native.DirectBuffer;
import com.hp.myroom.Native.VP8Codec;
import com.hp.myroom.util.Logmr;

import java.util.LinkedList;

/*
 * The video thread does all the decoding and hands the decoded bitmaps
 * over to the receiver for display.
 * It handles video start, stop, pause and frame messages.
 */
public class VideoThread extends Thread implements Handler.Callback, MessageReceiver {

	private Handler _handler = null;
	private MessageReceiver receiver;
	private LinkedList<VideoStream> videoStreamList = new LinkedList<VideoStream>();
	/**
	 * A single frame buffer shared by all streams; it grows as needed and is never shrunk.
	 */
	private DirectBuffer vp8Bytes = null;
	private int allocSize = 0;

	public void setMessageReceiver(MessageReceiver _receiver) {
		receiver = _receiver;
	}

	public void quit() {
		if (_handler != null) _handler.getLooper().quit();
	}

	@Override
	public void sendThreadMesssage(Message m) {
		if (_handler != null) _handler.sendMessage(m);
	}

	@Override
	public void postThreadMessage(Message m, int _delay_ms) {
		if (_handler != null) _handler.sendMessageDelayed(m, _delay_ms);
	}

	@Override
	public void run() {

		try {
			Looper.prepare();
			_handler = new Handler(this);
			Looper.loop();
		} catch (Exception e) {
			// looper failed; the handler is cleared below
		} finally {
			_handler = null;
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		//video start
		if (msg.what == ClientSocket.TMSG_RECV_VIDEO_START) {
			Bundle b = (Bundle) msg.obj;
			int streamId = b.getInt("streamId");
			long userId = b.getLong("ownerId");
			byte streamType = b.getByte("streamType");
			String name = b.getString("name");
			int videoWidth = b.getInt("width");
			int videoHeight = b.getInt("height");
			onRecv_VideoStart(streamId, userId, streamType, name, videoWidth, videoHeight);
		}
		//video stop
		else if (msg.what == ClientSocket.TMSG_RECV_VIDEO_STOP) {
			Bundle b = (Bundle) msg.obj;
			int streamId = b.getInt("streamId");
			long ownerId = b.getLong("ownerId");
			byte streamType = b.getByte("streamType");
			onRecv_VideoStop(streamId, ownerId, streamType);
		}
		else if (msg.what == ClientSocket.TMSG_RECV_VIDEO_PAUSE) {
			Bundle b = (Bundle) msg.obj;
			int streamId = b.getInt("streamId");
			long ownerId = b.getLong("ownerId");
			byte streamType = b.getByte("streamType");
			onRecv_VideoPause(streamId, ownerId, streamType);
		}		
		else if (msg.what == ClientSocket.TMSG_RECV_VIDEO_FRAME) {
			QObjMsg objMsg = (QObjMsg) msg.obj;
			onRecv_VideoFrame(objMsg);
		}
		else if (msg.what == ClientSocket.TMSG_STREAM_REQUEST) {
			onRecv_RequestStreams();
		}		
		else if (msg.what == ClientSocket.TMSG_RELEASE_BITMAP) {
			BitmapMessage b = (BitmapMessage) msg.obj;
			VideoStream s = getStream(b.streamId, b.userId);
			if (s != null) {
				s.bitmapLocked = false;
			}
		}
		else if (msg.what == ClientSocket.TMSG_CLEAN) {
			videoStreamList.clear();
		}

		// Every message, known or not, is reported as handled.
		return true;
	}

	/**
	 * Replays a start message for each live stream, so the receiver can rebuild its video panes
	 * from the current state.
	 */
	private void onRecv_RequestStreams() {
		if (receiver != null) {
			for(VideoStream stream: videoStreamList ) {
				Bundle b = new Bundle();
				b.putInt("streamId", stream.streamId);
				b.putLong("ownerId", stream.userId);
				b.putByte("streamType", stream.streamType);
				b.putString("name", stream.name);
				b.putInt("width", stream.width);
				b.putInt("height", stream.height);
				Message msg = new Message();
				msg.what = ClientSocket.TMSG_RECV_VIDEO_START;
				msg.obj = b;
				receiver.sendThreadMesssage(msg);
			}
		}		
	}

	private void onRecv_VideoStart(int streamId, long userId, byte streamType, String name, int videoWidth, int videoHeight) {

		// First remove if stream already exist
		delStream(streamId, userId);

		// Missing sizes default to 640 by 480, so the check below always passes.
		if (videoWidth < 1) videoWidth = 640;
		if (videoHeight < 1) videoHeight = 480;

		if ((videoWidth > 0) && (videoHeight > 0)) {
			VideoStream s = new VideoStream(streamId, userId, streamType, name, videoWidth, videoHeight);
			videoStreamList.add(s);
		}
	}

	private void onRecv_VideoStop(int streamId, long ownerId, byte streamType) {
		delStream(streamId, ownerId);
	}
	private void onRecv_VideoPause(int streamId, long ownerId, byte streamType) {
		//We treat this as a permanent pause. video will resume only when a new video Start comes in
		delStream(streamId, ownerId);		
	}	

	private void onRecv_VideoFrame(QObjMsg _objMsg) {

		// Frame header as read here: owner id (8 bytes), stream id (2), key-frame flag, one
		// skipped byte, width (2), height (2), then data size (4).
		long ownerId = _objMsg.readUint64();
		int streamId = _objMsg.readUint16();
		boolean keyFrame = _objMsg.readBool();
		_objMsg.readByte();
		int w = _objMsg.readUint16();
		int h = _objMsg.readUint16();
		int size = _objMsg.readInt32();

		// Frames are dropped if they have no data, claim more bytes than the whole message or have
		// a zero dimension. Frames for an unknown stream are ignored.
		if ((size < 1) || (size > _objMsg.size())) return;
		if ((w < 1) || (h < 1)) return;

		VideoStream s = getStream(streamId, ownerId);

		if (s != null) {
			// A new stream starts with needKeyFrame set, so its delta frames are discarded until
			// the first key frame arrives.
			if (keyFrame) s.needKeyFrame = false;

			if (s.needKeyFrame && !keyFrame) {
				//Toss it, streams sync is unstable!
			} 
			else {
				if (allocSize < size) {
					vp8Bytes = null; // free old one if needed
					// Grows with 2048 bytes of slack: a 10000-byte frame into an empty buffer
					// allocates 12048, and later frames up to that size reuse it.
					allocSize = size + 2048;
					vp8Bytes = DirectBuffer.allocateDirect(allocSize);
				}
				//readBytes copies the frame data into vp8Bytes.
				_objMsg.readBytes(vp8Bytes.getRawArray(), vp8Bytes.getRawArrayOffset(), size);

				// A size change swaps in a new stream with a fresh decoder and bitmap. The carried
				// flag is always false here, because this branch is reached only after a key frame
				// has cleared it.
				if ((s.width != w) || (s.height != h)) {
					// recreate and reattach decoder
					byte type = s.streamType;
					String name = s.name;
					boolean neededKeyFrame = s.needKeyFrame;
					videoStreamList.remove(s); 
					s = new VideoStream(streamId, ownerId, type, name, w, h);
					s.needKeyFrame = neededKeyFrame;
					videoStreamList.add(s);
				}

				try {
					// A decode error drops only this frame; the stream stays in the list.
					s.decoder.decode(vp8Bytes, size);
				} catch (Exception e) {
					Logmr.internal(e);
					return;
				}
				s.drainFrames();

			}
		}

	}

	private VideoStream getStream(int streamId, long userId) {
		for (VideoStream stream : videoStreamList) {
			if ((stream.streamId == streamId) && (stream.userId == userId)) {
				return stream;
			}
		}
		return null;
	}

	private void delStream(int streamId, long userId) {
		// Removing inside the for-each works only because the loop breaks right after, before the
		// iterator advances.
		for (VideoStream stream : videoStreamList) {
			if ((stream.streamId == streamId) && (stream.userId == userId)) {
				videoStreamList.remove(stream);
				break;
			}
		}
	}

	class VideoStream {

		/**
		 * True while the receiver holds this stream's bitmap. getNextFrameBMP is not called until
		 * TMSG_RELEASE_BITMAP clears it.
		 */
		boolean bitmapLocked = false;
		int streamId;
		long userId;
		byte streamType;
		String name;
		int width, height;
		boolean needKeyFrame;
		VP8Codec.Decoder decoder;
		Bitmap bitmap;

		public VideoStream(int _streamId, long _userId, byte _streamType, String _name, int _w, int _h) {

			streamId = _streamId;
			userId = _userId;
			streamType = _streamType;
			name = _name;
			width = _w;
			height = _h;

			needKeyFrame = true;

			decoder = new VP8Codec.Decoder();
			// One bitmap per stream, reused for every frame and passed to the receiver by
			// reference in BitmapMessage.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		public void drainFrames() {

			if (decoder != null) {
				if (!bitmapLocked) {
					// ret tells whether the decoder filled the bitmap. With no receiver, frames
					// are decoded but never sent, and the lock stays off.
					boolean ret = decoder.getNextFrameBMP(bitmap);
					if (ret && (receiver != null)) {
						bitmapLocked = true;
						BitmapMessage bmsg = new BitmapMessage(this.streamId, this.userId, this.bitmap);
						Message msg = new Message();
						msg.what = ClientSocket.TMSG_FRAME_BITMAP;
						msg.obj = bmsg;
						receiver.sendThreadMesssage(msg);
					}
				}
			}
		}

	}

	public static class BitmapMessage {
		public int streamId;
		public long userId;
		public Bitmap bitmap;

		public BitmapMessage(int _streamId, long _userId, Bitmap _bitmap) {
			streamId = _streamId;
			userId = _userId;
			bitmap = _bitmap;
		}
	}
}
