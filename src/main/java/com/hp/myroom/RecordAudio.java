/*
 * Captures microphone audio and sends it as Opus packets. startRecording opens an encoder and an
 * AudioRecord at 16 kHz mono 16-bit, then starts a thread that loops in captureAudio. Each loop
 * reads one 320-sample frame, runs echo cancellation on each 10 ms half, and measures a squelched
 * signal level. While speech has been detected recently, it encodes the frame and sends it through
 * vroom as an OP_AUDIO message. stopRecording clears the shared isRecording flag and waits on lock
 * for the thread's notify before releasing the recorder and encoder.
 */
package com.hp.myroom;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.hp.myroom.Native.DirectBuffer;
import com.hp.myroom.Native.OpusCodec;
import com.hp.myroom.Native.WebRtcAecm;
import com.hp.myroom.util.Logmr;

import java.io.IOException;

public class RecordAudio {
	private final static int OPUS_FS = 16000;
	private final static int OPUS_CHANNELS = 1;
    /**
     * 320 samples at 16000 Hz is one 20 ms frame; at 2 bytes per sample that is 640 bytes.
     */
    private final static int OPUS_FRAMESIZE = 320;
    private final static int OPUS_FRAMESIZE_BYTES = OPUS_FRAMESIZE * 2;
    
	private  AudioRecord recorder        = null;
    private  Thread      recordingThread = null;
    private  volatile boolean isRecording = false;
    private  OpusCodec.Encoder encoder;
    private  int         captureSizeInBytes;
    /**
     * Codec tag written into every audio message header.
     */
    private  byte   ET_OPUS_VBR_16 = 7;
    private  Vroom 		vroom;
    private  DirectBuffer inputBuffer = null;
	private  DirectBuffer outputBuffer = null;
	private  DirectBuffer cleanBuffer = null;
	private  DirectBuffer workBuffer = null;
	private Object lock = new Object();
	private WebRtcAecm aecm = null;
	
	/**
	 * Counts failed reads. The code shown never resets it, so the count carries across frames and
	 * across restarts of recording.
	 */
	private int failures = 0;
	public long userId;

	public RecordAudio(WebRtcAecm _aecm, Vroom _vroom, long _userId) {
		aecm = _aecm;
		vroom = _vroom;
		userId = _userId;

		int minimumBufferSize = AudioRecord.getMinBufferSize(OPUS_FS, 
				                                             AudioFormat.CHANNEL_IN_MONO, // MONO (like the Opus Encoder) 
				                                             AudioFormat.ENCODING_PCM_16BIT   // bits/sample 16
				                                             );

		// Rounds the platform minimum buffer up to whole frames. For example, a minimum of 1500
		// bytes is 2 frames with 220 bytes left over, which becomes 3 frames, or 1920 bytes.
		int numFrames = minimumBufferSize / OPUS_FRAMESIZE_BYTES;
	    int leftover = minimumBufferSize % OPUS_FRAMESIZE_BYTES;
	    	
	    if (leftover > 0) numFrames++;

	    captureSizeInBytes = numFrames * OPUS_FRAMESIZE_BYTES;

	    // Each buffer holds exactly one 640-byte frame and is reused on every loop of
	    // captureAudio.
	    inputBuffer = DirectBuffer.allocateDirect(OPUS_FRAMESIZE_BYTES);
	    outputBuffer = DirectBuffer.allocateDirect(OPUS_FRAMESIZE_BYTES);
	    cleanBuffer = DirectBuffer.allocateDirect(OPUS_FRAMESIZE_BYTES);
	    workBuffer = DirectBuffer.allocateDirect(OPUS_FRAMESIZE_BYTES);
	    
    }
	
	/**
	 * Returns 0 whenever no recorder is open.
	 */
	public int getSessionId() {
		return recorder != null ? recorder.getAudioSessionId() : 0;
	}
    
    public void startRecording() {
    	// Tears down any running session first, so a second call does not leave an older recorder
    	// or thread running.
    	stopRecording();	// just in case
    	encoder = new OpusCodec.Encoder();
	    
	    encoder.open(OPUS_FS, OPUS_CHANNELS, OPUS_FRAMESIZE);
	
	    int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	    recorder = new AudioRecord(audioSource,
	                               OPUS_FS,
	                               AudioFormat.CHANNEL_IN_MONO,
	                               AudioFormat.ENCODING_PCM_16BIT,
	                               captureSizeInBytes);

	    recorder.startRecording();
	    // The flag is set before the thread starts, so the capture loop does not exit on its first
	    // check.
	    isRecording = true;
	    recordingThread = new Thread(new Runnable() {
	        @Override
			public void run() {
	    		captureAudio();
	        }
	    }, "AudioRecorder Thread");
	    recordingThread.start();
	    // Far-end processing is switched on only after capture is running, and switched off again
	    // at the start of stopRecording.
	    aecm.enableFarend(true);
    }


	public void stopRecording() {
    	// Clearing the flag makes the capture loop exit and notify lock on its way out.
    	isRecording = false;
    	aecm.enableFarend(false);
    	if (recorder != null) {
    		try {
    			synchronized (lock) {
    				// Waits at most one second. If the thread has already notified before this
    				// wait starts, the notify is missed and the wait simply times out.
    				lock.wait(1000);
    			}
			} catch (InterruptedException e) {
				Logmr.internal( e );
			}
    		// we wait here to be sure the capture thread is dead before the
    		// recorder is turned off.
	        recorder.stop();
	        // The recorder is stopped and released only after the wait, then cleared so
	        // getSessionId returns 0.
	        recorder.release();
	        recorder = null;
	        recordingThread = null;
    	}

	    if (encoder != null) {
			encoder.close();
	    	encoder = null;
	    }

    }
    
    /*
     * Calculate the average signal energy
     */
    int getAverageSignalLevel(DirectBuffer buff, int numSamples) {
    	// Returns the mean absolute amplitude; samples 100 and -300 give 200. An int cannot
    	// overflow here, since 320 samples of at most 32768 each stay far below its limit. Both
    	// rewinds leave the buffer at position 0 for the echo canceller.
    	int sum = 0;
    	buff.rewind();
		for (int s = 0; s < numSamples; s++) {
			short sample = buff.getShort();
			if (sample < 0)
				sum -= sample;
			else
				sum += sample;
		}
		buff.rewind();
		return sum/numSamples;
    }
    
    private void  captureAudio() {
        short       msInSndCard = 100; // This is not neeeded, but we are not measuring delay yet, always pass reasonable static
        int         skipCount   = 0;
        int         silentCnt   = 0;
        byte[] inp;
        int offset;
        int avgSignalLevel = 0;
        for(;;) {
			if (!isRecording)
				break;
			
        	// While recording is flagged but no recorder is set, the loop spins without reading.
        	if (recorder == null)
        		continue;
        	
    		inputBuffer.rewind();
    		int numBytesRead = recorder.read(inputBuffer.getRaw(), OPUS_FRAMESIZE_BYTES);

            // A read of zero or an error code skips the frame; after more than 50 such failures,
            // capture ends.
            if (numBytesRead <= 0) {
            	failures++;
            	if (failures > 50)
            		isRecording = false;
                continue;
            }
            cleanBuffer.rewind();

			// Per  WebRtcAecm_Process(WebRtcAecm_t* aecmInst, short* nearendNoisy, short* nearendClean, short* out, short samples, short msInSndCardBuf),
			// we have to give two 10msec samples for processing
			// so create buffer with two input samples and split it when sending
			skipCount++;
			// The level is measured on every third loop, and only from a full 640-byte read.
			// skipCount is reset only then, so after a short read the level is measured on the
			// next full read.
			if (skipCount > 2) {
		        // update signal averge
				if (numBytesRead == OPUS_FRAMESIZE_BYTES) {
					skipCount = 0;
					avgSignalLevel = getAverageSignalLevel(inputBuffer, OPUS_FRAMESIZE);
					// subtract some inverted squelch
					avgSignalLevel -= 5000;
					// For example, a mean of 7000 becomes 2000, while any mean at or below 5000
					// becomes 0.
					if (avgSignalLevel < 0)
						avgSignalLevel = 0;
				}
				
			}
        	boolean isTalking1;
        	boolean isTalking2;
        	// Locking aecm serializes this block with any other code that locks the same canceller
        	// instance.
        	synchronized (aecm) {
        		outputBuffer.rewind();
	        	// The first call cancels echo on the frame's first half, and its 320 output bytes
	        	// become the start of cleanBuffer.
	        	isTalking1 = aecm.process( inputBuffer  /*audio packet 10msec*/, outputBuffer, msInSndCard );
	            inp    = outputBuffer.getRawArray();
	            offset = outputBuffer.getRawArrayOffset();
	            cleanBuffer.put(inp, offset + 0, OPUS_FRAMESIZE_BYTES/2 );

	            // please consider to use direct pointer for efficiency
	            workBuffer.rewind();
				inp = inputBuffer.getRawArray();
				offset = inputBuffer.getRawArrayOffset();
				// The second 320-byte half of the raw frame is copied into workBuffer, so the
				// canceller again gets its input starting at position 0.
				workBuffer.put( inp, offset+(OPUS_FRAMESIZE_BYTES/2), OPUS_FRAMESIZE_BYTES/2 );
				workBuffer.rewind();
	            outputBuffer.rewind();
	            isTalking2 = aecm.process( workBuffer, outputBuffer, msInSndCard );
	            inp    = outputBuffer.getRawArray();
	            offset = outputBuffer.getRawArrayOffset();
	            cleanBuffer.put( inp, offset+0, OPUS_FRAMESIZE_BYTES/2 );
	            // cleanBuffer now holds the whole echo-cancelled 640-byte frame, rewound for the
	            // encoder.
	            cleanBuffer.rewind();
					
        	}
        	// A frame counts as talking only if both halves report speech.
        	if (isTalking1 && isTalking2)
        		silentCnt = 0;
        	else
        		silentCnt++;
        	// After 21 frames in a row that are not fully talking (420 ms at 20 ms per frame),
        	// sending stops; one talking frame sets the count back to 0 and resumes sending.
        	boolean wasSilent = silentCnt > 20;
        	
        	// If this frame was not fully talking then clear the avg to zero
        	if (silentCnt > 0) {
        		avgSignalLevel = 0;
        	}
            // after more than 20 frames without talkers stop sending
            if (!wasSilent) {

        		// Send OPUS frame
               	QObjMsg audioMsg = null;
        		outputBuffer.rewind();
				// outputBuffer is reused as the encoder output, which is possible because the
				// canceller output has already been copied into cleanBuffer. A short read passes
				// its smaller byte count here.
				int encodeSize = encoder.encode(cleanBuffer, numBytesRead, outputBuffer, OPUS_FRAMESIZE_BYTES);

            	if (encodeSize > 0) {
					try {
						// Message layout: 64-bit user id, codec byte, 16-bit encoded length,
						// 32-bit packet id, the encoded bytes, then a 16-bit extra length of 0.
						audioMsg = new QObjMsg( ClientSocket.OP_AUDIO );
						audioMsg.addUint64( userId );
						audioMsg.addByte( ET_OPUS_VBR_16 );
						int packetId = vroom.getNextPacketId();
						audioMsg.addInt16( (short)encodeSize );
						audioMsg.addUint32( packetId );
						audioMsg.addBytes( outputBuffer.getRawArray(), outputBuffer.getRawArrayOffset()+0, encodeSize );
						audioMsg.addInt16( (short)0); //  extra length
		                audioMsg.finishMsg();
					} catch ( IOException  e) {
						Logmr.internal( e );
					}

					if (vroom != null)
						vroom.sendAudio( audioMsg, avgSignalLevel);
				}    	
            }
        }
        // Wakes a stopRecording call that is waiting, so it can release the recorder.
        synchronized (lock) {
        	lock.notify();
        }
	}

}
