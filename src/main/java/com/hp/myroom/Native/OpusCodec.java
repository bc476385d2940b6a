/*
 * Wraps native Opus encoder and decoder handles from hpmyroom. Each open calls close first, so
 * reopening frees the old handle before creating a new one, and a handle of 0 means nothing is
 * open. encode and decode pass the raw direct buffers and lengths to native code and return its
 * int result unchanged.
 */
package com.hp.myroom.Native;

import java.nio.ByteBuffer;

public class OpusCodec
{	
    public static final int OPUS_OK = 0;	

    public static class Encoder 
    {
        static 
        {
            System.loadLibrary("hpmyroom");
        }

        /**
         * Application mode passed to the native create call on every open.
         */
        public static final int OPUS_APPLICATION_VOIP = 2048;
        
        private long _handle = 0;
    
        public void open(int fs, int channels, int frameSize) 
        {
        	close();
        	_handle = opusEncoderCreate(fs, channels, OPUS_APPLICATION_VOIP, frameSize);
        }
        
        public void close()
        {
        	if (_handle != 0)
        	{
        		opusEncoderDestroy(_handle);
        		_handle = 0;
        	}
        }
        
        /**
         * Call after open; the handle, both buffers and both lengths go to native code exactly as
         * given.
         */
        public int encode(DirectBuffer input, int inputLength, DirectBuffer output, int maxOutputLen)
        {
        	return opusEncodeData(_handle, input.getRaw(), inputLength, output.getRaw(), maxOutputLen);
        }
    }

    public static class Decoder 
    {    
        static 
        {
            System.loadLibrary("hpmyroom");
        }

        private long _handle = 0;
    
        public void open(int fs, int channels) 
        {
            close();
            
            _handle = opus_decoder_create(fs, channels);
        }
        
        
        public void close()
        {
            if (_handle != 0)
            {
            	opus_decoder_destroy(_handle);
        		_handle = 0;
            }
        }
    
        /**
         * decodeFEC is forwarded as an int flag along with outputFrameSize, and the native
         * decoder's return value comes back unchanged.
         */
        public int decode(DirectBuffer input, int inputLength, DirectBuffer output, int outputFrameSize, int decodeFEC)
        {
            return opus_decode(_handle, input.getRaw(), inputLength, output.getRaw(), outputFrameSize, decodeFEC);
        }
    }

    private static native long opus_decoder_create(int fs, int channels);
    private static native void opus_decoder_destroy(long handle);
    private static native int opus_decode(long handle, ByteBuffer data, int inputLength, ByteBuffer output, int frameSize, int decodeFEC);
    
    private static native long opusEncoderCreate(int fs, int channels, int application, int frameSize);
    private static native void opusEncoderDestroy(long handle);
	private static native int opusEncodeData(long handle, ByteBuffer input, int inputLength, ByteBuffer output, int maxOutputLen);

}
