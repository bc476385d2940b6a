/*
 * Wraps native VP8 video encoding and decoding in hpmyroom. A Decoder takes compressed data
 * through decode and copies frames into a Bitmap through getNextFrameBMP. An Encoder turns raw
 * frames into EncodedFrame results and reuses one output buffer for them. Both create their native
 * handle in the constructor and free it in close, with finalize as a fallback when close was never
 * called.
 */
package com.hp.myroom.Native;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class VP8Codec
{
    public static class Decoder
    {
        static
        {
            System.loadLibrary("hpmyroom");
        }

        private long _decoder;
        
        /**
         * The native decoder exists from construction, so decode needs no init step first.
         */
        public Decoder()
        {
            _decoder = createDecoder();            
        }
        
        public void close()
        {
            if (_decoder != 0)
            {
                destroyDecoder(_decoder);
                _decoder = 0;
            }
        }

        @Override
        protected void finalize() throws Throwable
        {
            close();
        }
        
        public void decode(DirectBuffer buf, int size) throws Exception
        {
            decodeData(_decoder, buf.getRaw(), size);            
        }       
        
        /**
         * Fills the caller's Bitmap from the decoder and returns the native boolean unchanged.
         */
        public boolean getNextFrameBMP(Bitmap bmp)
        {
            return getDecodedFrame(_decoder, bmp);
        }        
    }
    
    public static class Encoder
    {
        static
        {
            System.loadLibrary("hpmyroom");
        }

        private long _encoder;
        /**
         * Output buffer shared by all encode calls. Each returned EncodedFrame points at it, so
         * its contents are overwritten by the next call.
         */
        private DirectBuffer _outBuf;
        private int _bufSize;
        
        public Encoder(int width, int height, int kfMaxDist, int bitrate)
        {
            _outBuf = null;
            _bufSize = 0;            
            _encoder = createEncoder(width, height, kfMaxDist, bitrate);
        }
        
        public void close()
        {
            if (_encoder != 0)
            {
                destroyEncoder(_encoder);
                _encoder = 0;
            }
        }
        
        @Override
        protected void finalize() throws Throwable
        {
            close();
        }
        
        public EncodedFrame encode(DirectBuffer inBuf, int inSize, boolean forceKeyFrame, int rotate) throws Exception
        {
            // The buffer grows only when a frame is larger than any before it, and is sized to the
            // input. Example: inputs of 460800 and then 300000 bytes allocate once and reuse the
            // 460800 buffer.
            if (inSize > _bufSize)
            {
                _outBuf = DirectBuffer.allocateDirect(inSize);
                _bufSize = inSize;
            }            
            // Rewinding resets the position to 0 before native code writes the new frame.
            _outBuf.rewind();
            // low 32 bits hold the encoded size, bits 32-39 the key frame flag
            long code = encodeData(_encoder, inBuf.getRaw(), inSize, _outBuf.getRaw(), forceKeyFrame, rotate);
            final long SIZE_MASK = 0xFFFFFFFF;            
            // Casting to int keeps the low 32 bits as the encoded size.
            final int outSize = (int)(code & SIZE_MASK);
            
            EncodedFrame retVal;                          
            // A size of 0 or less means this call produced no frame, so null is returned instead.
            if (outSize < 1)
            {                
                retVal = null;
                
            } else
            {
                final long FLAGS_MASK = 0xFF;
                // Only a flags byte of exactly 1 counts as a key frame.
                byte flags = (byte)((code >> 32) & FLAGS_MASK);
                boolean isKeyFrame = (flags == 1);
                
                retVal = new EncodedFrame();
                retVal.Data = _outBuf;
                retVal.Size = outSize;
                retVal.IsKeyFrame = isKeyFrame;
            }
            
            return retVal;
        }
        
        public static class EncodedFrame
        {
            public DirectBuffer Data;
            public int Size;
            public boolean IsKeyFrame;
        }
    }
    
    private static native long createEncoder(int width, int height, int kfMaxDist, int bitrate);
    private static native void destroyEncoder(long encoder);
    private static native long encodeData(long encoder, ByteBuffer inBuf, int inSize, ByteBuffer outBuf, boolean forceKeyFrame, int rotate);    
    
    private static native long createDecoder();
    private static native void destroyDecoder(long decoder);
    private static native void decodeData(long decoder, ByteBuffer buf, int size);
    private static native boolean getDecodedFrame(long decoder, Object bmp);
    private static native int getDecodedYUVFrame(long decoder, ByteBuffer buf, int rotation);
    private static native void skipAllFrames(long decoder);
}
