/*
 * Drives one native handle that applies echo control to captured audio and can also encode it.
 * init creates the handle and records which stages were enabled. processBufferFrontend runs
 * near-end data through the handle, bufferFarend feeds it playback data, and close frees it.
 */
package com.hp.myroom.Native;

import java.nio.ByteBuffer;

public class SendAudioProcessor 
{      
    public static final int OPUS_APPLICATION_VOIP = 2048;
	  
    private long _handle = 0;
    private boolean _isAecmEnabled;
    private boolean _isEncodingEnabled;
    
    public boolean isAecmEnabled()
    {
    	return _isAecmEnabled;
    }
    
    public boolean isEncodingEnabled()
    {
    	return _isEncodingEnabled;
    }
    
    public void init(boolean enableAECM, int sampFreq, int nrOfSamples, boolean enableEncoding, int fs, int channels, int frameSize)
    {
    	// The flags are stored after create returns, so the getters report what this handle was
    	// built with.
    	_handle = create(enableAECM, sampFreq, nrOfSamples, enableEncoding, fs, channels, OPUS_APPLICATION_VOIP, frameSize);
    	_isAecmEnabled = enableAECM;
    	_isEncodingEnabled = enableEncoding;
    }
    
    /**
     * Unlike the other wrappers, this takes plain ByteBuffers; msInSndCardBuf is forwarded with
     * the data to native code.
     */
    public int processBufferFrontend(ByteBuffer input, int inputLength, ByteBuffer output, int maxOutputLen, short msInSndCardBuf)
    {
    	return AecmAndEncodeData(_handle, input, inputLength, output, maxOutputLen, msInSndCardBuf);
    }
    
    public void bufferFarend(ByteBuffer farEnd)
    {
    	AecmBufferFarend(_handle, farEnd);
    }
    
    public void close()
    {    	
        if (_handle != 0)
        {
        	destroy(_handle);
        	_handle = 0;
        }
    }
    
    static {
        // vpx is loaded before hpmyroom, so it is already in the process when hpmyroom loads.
        System.loadLibrary("vpx");
        System.loadLibrary("hpmyroom");
    }
    
    static native long create(boolean enableAECM, int sampFreq, int nrOfSamples, boolean enableEncoding, int fs, int channels, int application, int frameSize);
    static native void destroy(long handle);
    private static native int AecmAndEncodeData(long handle, ByteBuffer input, int inputLength, ByteBuffer output, int maxOutputLen, short msInSndCardBuf);
	private static native void AecmBufferFarend(long handle, ByteBuffer farEnd);

}
