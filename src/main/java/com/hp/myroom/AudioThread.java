/*
 * Runs a looper thread that receives Opus-encoded voice from several users, decodes it into 20 ms
 * frames of 16 kHz mono PCM, mixes the streams that are ready and writes the mix to an AudioTrack
 * on the voice-call stream. Each TMSG_RECV_AUDIO message schedules a TMSG_DRIVE_AUDIO_PLAYER
 * message 10 ms later. play keeps rescheduling itself while any stream yields a frame, and
 * askedForPlay keeps at most one drive message pending. Every played frame is also fed to the
 * shared echo canceller as far-end audio. Each user gets an AudioStream with its own decoder,
 * frame queue and adaptive start delay.
 */
package com.hp.myroom;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hp.myroom.Native.DirectBuffer;
import com.hp.myroom.Native.OpusCodec;
import com.hp.myroom.Native.WebRtcAecm;
import com.hp.myroom.util.Constants;
import com.hp.myroom.util.Logmr;

import java.util.LinkedList;

public class AudioThread extends Thread implements Handler.Callback, MessageReceiver {

    private AudioTrack _audioTrack = null;
    /**
     * Volatile because other threads send through it. It is null until run() creates it and again
     * after run() ends; messages sent during those times are dropped silently.
     */
    private volatile Handler _handler = null;
    private static final int OPUS_CHANNELS = 1;
    private static final int OPUS_FS = 16000;
    private static final int OPUS_FRAMESIZE = (OPUS_FS / 1000)*20; // 20 msec @ 16KHz = 320 samples
    private static final int OPUS_FRAMESIZE_BYTES = OPUS_FRAMESIZE*2*OPUS_CHANNELS; // 640 bytes
    private static final int OPUS_DECODEFEC = 0;

    /**
     * Holds one encoded payload. A frame larger than these 640 bytes stops parsing in onAudioMsg.
     */
    private byte[] readBuf = new byte[OPUS_FRAMESIZE_BYTES];

    /**
     * One staging buffer shared by every AudioStream decoder; each addSample overwrites it.
     */
    private DirectBuffer inputBuffer = DirectBuffer.allocateDirect(OPUS_FRAMESIZE_BYTES);
    private LinkedList<AudioStream> audioStreams = new LinkedList<AudioStream>();
    private DirectBuffer playBuffer = DirectBuffer.allocateDirect(OPUS_FRAMESIZE_BYTES);
    private WebRtcAecm aecm = null;
    public boolean speakerIsOn = true;
    public boolean askedForPlay = false;
    long outOfOrder = 0;
    private volatile boolean quitting = false;

    public AudioThread(int _audioSessionId, WebRtcAecm _aecm) {
        aecm = _aecm;
        int minSize = AudioTrack.getMinBufferSize(OPUS_FS,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // The minimum buffer size is not guaranteed to be a multiple
        // of the opus frame size. Find the lowest multiple of the
        // opus frame size that is not less than the minimum buffer size.

        int minFrames = minSize / OPUS_FRAMESIZE_BYTES;

        // For example, a minimum of 1500 bytes gives 2 frames with remainder 220, which rounds up
        // to 3 frames, a 1920-byte buffer.
        int remainder = minSize % OPUS_FRAMESIZE_BYTES;
        if (remainder > 0) ++minFrames;

        int minBufferSize = minFrames * OPUS_FRAMESIZE_BYTES;

        // The session id comes from the creator, and getAudioSessionId reports it back.
        _audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                OPUS_FS,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize, AudioTrack.MODE_STREAM, _audioSessionId);
    }

    public int getAudioSessionId() {
        // Returns -1 only when the track field is null.
        return (_audioTrack == null) ? -1 : _audioTrack.getAudioSessionId();
    }

    public void quit() {
        // A quit that comes before run() has made the handler keeps run() from looping.
        quitting = true;
        if (_handler != null) _handler.getLooper().quit();
    }

    public void sendThreadMesssage(Message m) {
        if (_handler != null) _handler.sendMessage(m);
    }

    public void postThreadMessage(Message m, int _delay_ms) {
        if (_handler != null) _handler.sendMessageDelayed(m, _delay_ms);
    }



    public void run() {
        try {
            _audioTrack.play();
            // Playback starts before any data arrives; play() then writes frames as it mixes them.
            Looper.prepare();
            _handler = new Handler(this);
            if (!quitting) Looper.loop();
        } catch (Exception e) {
            Logmr.d(Constants.LOG_AUDIOTHREAD, e.getMessage());
        } finally {
            // Cleanup runs whether the loop quit or threw. Decoders are closed on this thread, the
            // handler is cleared so later sends are dropped, and only then is the track stopped
            // and released.
            closeStreams();
            synchronized (this) {
                _handler = null;
            }
            _audioTrack.stop();
            _audioTrack.release();
        }
    }

    /**
     * Always returns true, so message codes other than the two below are consumed and ignored.
     */
    public boolean handleMessage(Message msg) {
        if (msg.what == ClientSocket.TMSG_RECV_AUDIO) { // incoming audio packet
            QObjMsg objMsg = (QObjMsg) msg.obj;
            onAudioMsg(objMsg);
        } else if (msg.what == ClientSocket.TMSG_DRIVE_AUDIO_PLAYER) { // scheduled playback
            askedForPlay = false;
            play();
        }

        return true;
    }

    private void onAudioMsg(QObjMsg objMsg) {
        if (speakerIsOn) {
            // Packet layout: a 64-bit user id, one skipped byte, then repeated frames, each a
            // 16-bit size, a 32-bit packet id and the payload. The list ends at a size of zero or
            // less.
            long userId = objMsg.readUint64();
            objMsg.readByte();
            int encodedsize = objMsg.readInt16();
            AudioStream stream = getAudioStream(userId);
            // A queue of more than 200 frames, about 4 seconds, is dropped whole so latency cannot
            // keep growing.
            if (stream.buffers.size() > 200) {
                stream.buffers.clear();
            }
            int cnt = 0;
            while (encodedsize > 0) {
                // An oversized frame stops parsing this packet, but frames already queued from it
                // are kept.
                if (encodedsize > readBuf.length) {
                    Logmr.d(Constants.LOG_AUDIOTHREAD, "Encoded audio packet exceeds frame buffer size");
                    break;
                }
                cnt++;
                long recvd_pktid = objMsg.readUint32();
                objMsg.readBytes(readBuf, encodedsize);
                // Id 0 resets the last id to -1, so a sender whose counter has restarted is
                // accepted again.
                if (recvd_pktid == 0)
                    stream._packetId = -1;
                // A backward jump of more than 250 ids is treated as a restart, not as reordering.
                // For example, last id 1000 and received 700 sets the last id to 699, so 700 is
                // accepted.
                if (recvd_pktid < stream._packetId && stream._packetId - recvd_pktid > 250) {
                    stream._packetId = recvd_pktid - 1;
                }

                // Ignore out of order
                if (recvd_pktid > stream._packetId) {
                    // outOfOrder counts consecutive rejected frames across all streams, and any
                    // accepted frame resets it.
                    outOfOrder = 0;
                    stream._packetId = recvd_pktid;
                    stream.addSample(readBuf, encodedsize);
                } else {
                    outOfOrder++;
                }
                encodedsize = objMsg.readInt16();
            }
            // A packet carrying exactly three frames counts as mid-speech. Any other count marks
            // the end of an utterance, so enoughToPlay releases the queue at once and stops the
            // stream when it empties.
            if (cnt != 3)
                stream.receivedEndOfSentence = true;

            // Keeps a single drive message pending; handleMessage clears the flag just before play
            // runs.
            if (!askedForPlay) {
                askedForPlay = true;
                Message msg = new Message();
                msg.what = ClientSocket.TMSG_DRIVE_AUDIO_PLAYER;
                postThreadMessage(msg, 10);
            }
        }
    }

    private void play() {
        // The first ready stream's frame becomes the mix buffer itself, and each later ready
        // stream adds its next frame into it in place.
        DirectBuffer result = null;
        // Mix audio from all streams
        for (AudioStream stream : audioStreams) {
            if (stream.enoughToPlay()) {
                if (result == null)
                    result = stream.getSample();
                else
                    stream.mixInSamples(result, OPUS_FRAMESIZE);
            }
        }
        // When no stream is ready, nothing is written and no drive is rescheduled; the next
        // incoming packet restarts the cycle.
        if (result != null) {
            byte [] output = result.getRawArray();
            int offset = result.getRawArrayOffset();
            _audioTrack.write(output, offset, OPUS_FRAMESIZE_BYTES);

            // Feed the played frame to the echo canceller in two halves
            playBuffer.rewind();
        	// put copies OPUS_FRAMESIZE bytes, which is 320 of the frame's 640. The second half
        	// starts at offset plus 320.
        	playBuffer.put(output, offset, OPUS_FRAMESIZE);
            playBuffer.rewind();
            if (aecm.isFarendEnabled()) {
                // Locks the canceller object so both halves are buffered without interleaving with
                // any other code that locks on it.
                synchronized (aecm) {
                    aecm.bufferFarend(playBuffer);
                    playBuffer.rewind();
					playBuffer.put(output, offset+OPUS_FRAMESIZE, OPUS_FRAMESIZE);
					playBuffer.rewind();
					aecm.bufferFarend(playBuffer);
                }
            }

            if (!askedForPlay) {
                askedForPlay = true;
                Message msg = new Message();
                msg.what = ClientSocket.TMSG_DRIVE_AUDIO_PLAYER;
                postThreadMessage(msg, 10);
            }
        }
    }

    private void closeStreams() {
        // Called only from run()'s finally block, on this thread, so each decoder is closed by the
        // thread that used it.
        for (AudioStream stream : audioStreams) {
            stream.stop();
        }
        audioStreams.clear();
    }

    private AudioStream getAudioStream(long userId) {
        // Linear search by user id. An unknown id creates a stream with its own decoder, and
        // streams are never removed while the loop runs.
        for (AudioStream stream : audioStreams)
            if (stream._userId == userId)
                return stream;
        AudioStream newStream = new AudioStream(userId);
        audioStreams.add(newStream);
        return newStream;
    }

    class AudioStream {
        long _userId = 0;
        /**
         * Last accepted packet id; a frame must carry a larger id to be queued.
         */
        long _packetId = 0;
        private OpusCodec.Decoder _decoder = null;
        boolean receivedEndOfSentence = false;
        boolean playing = false;
        int nonMissCount = 0;
        /**
         * Number of queued frames a stopped stream needs before it starts, kept between 2 and 10
         * by enoughToPlay.
         */
        int delayCnt = 2;
        LinkedList<DirectBuffer> buffers = new LinkedList<DirectBuffer>();

        AudioStream(long userId) {
            _userId = userId;
            _decoder = new OpusCodec.Decoder();
            _decoder.open(OPUS_FS, OPUS_CHANNELS);
        }

        public void stop() {
            _decoder.close();
            buffers.clear();
        }

        public void addSample(byte[] encodedData, int encodedsize) {
            receivedEndOfSentence = false;
            inputBuffer.rewind();
            inputBuffer.put(encodedData, 0, encodedsize);
            // Each frame gets a fresh buffer because it stays queued after this call, unlike the
            // shared input buffer.
            DirectBuffer outputBuffer = DirectBuffer.allocateDirect(OPUS_FRAMESIZE_BYTES);
            int decodedSamples = _decoder.decode(inputBuffer, encodedsize, outputBuffer, OPUS_FRAMESIZE, OPUS_DECODEFEC);
            // Any result other than a full 320-sample frame is logged and discarded, so the queue
            // holds only complete frames.
            if (decodedSamples != OPUS_FRAMESIZE) {
                if (decodedSamples != 0) {
                    Logmr.d(Constants.LOG_AUDIOTHREAD, "FAILED to decode opus audio packet");
                } else {
                    Logmr.d(Constants.LOG_AUDIOTHREAD, "Decode returned 0 samples but stream is ok");
                }
            } else {
                buffers.add(outputBuffer);
            }
        }

        public DirectBuffer getSample() {
            return (buffers.isEmpty()) ? null : buffers.remove();
        }

        /**
         * The mix is clamped to plus or minus 31000 rather than the full 16-bit range.
         */
        public static final int SHRT_MAX =  31000;
        public static final int SHRT_MIN = -31000;

        private void mixInSamples(DirectBuffer buff, int numSamples) {
            // Takes one frame from this stream; if the queue is empty, buff is left unchanged.
            DirectBuffer ba = getSample();
            if (ba != null) {
                ba.rewind();
                buff.rewind();
                short one, two, sum;
                int bytePos = 0;
                byte [] data = buff.getRawArray();
                int offset = buff.getRawArrayOffset();
                for(int s = 0; s < numSamples; s++) {
                    one = ba.getShort();
                    two = buff.getShort();
                    // The sum is computed in int, so 20000 + 20000 = 40000 clamps to 31000 before
                    // the cast instead of wrapping.
                    sum = (short)Math.max(SHRT_MIN, Math.min(SHRT_MAX, one + two));

                    // Written back into buff's backing array two bytes per sample, high byte
                    // first, so buff ends up holding the mix.
                    data[offset + bytePos++] = (byte)(sum >> 8);
                    data[offset + bytePos++] = (byte)sum;
                }
            }
        }

        /**
         * Adaptive jitter buffer. A stopped stream with delayCnt 2 starts once 3 frames are
         * queued. Each empty check during speech raises delayCnt, up to 10, and every 51st
         * consecutive ready check lowers it by one, down to 2.
         */
        boolean enoughToPlay() {
            boolean canPlay = false;
            boolean ready = false;

            int cnt = buffers.size();

            int maxWait = 10;
            int minWait = 2;

            if (cnt == 0) {
                // There are no sample buffers queued up to play
                // There are two possibilities, ether we just haven't
                // gotten the buffers we want to yet, or this stream
                // is finished and we should turn off the stream

                if (receivedEndOfSentence)
                    playing = false;

                // we need to account for the possibility of consecutive packet loss

                if (!receivedEndOfSentence) {
                    // An underrun during speech resets the good-run count. playing stays true, so
                    // the next frame to arrive is released without waiting.
                    nonMissCount = 0;
                    delayCnt++;
                    if (delayCnt > maxWait) {
                        delayCnt = maxWait;
                    }
                }
            } else {
                // At the end of an utterance, whatever is queued is played without waiting for the
                // threshold.
                if (receivedEndOfSentence) {
                    playing = true;
                    ready = true;
                } else if (playing) {
                    ready = true;
                } else {
                    // The queue has grown some. If the threshold is met,
                    // toggle playing on and send the first packet.
                    if (cnt > delayCnt) {
                        playing = true;
                        ready = true;
                    }
                }

                // If playing loop is toggled on and active
                if (ready) {
                    nonMissCount++;
                    if (nonMissCount > 50) {
                        nonMissCount = 0;
                        delayCnt--;
                        if (delayCnt < minWait) {
                            delayCnt = minWait;
                        }
                    }
                }
                canPlay = ready;
            }
            return canPlay;
        }
    }
}
