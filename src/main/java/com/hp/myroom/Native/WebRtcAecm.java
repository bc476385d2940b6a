/*
 * Holds a native echo-control handle. init creates it for a sample rate and block size,
 * bufferFarend supplies far-end audio, process passes near-end audio and an out buffer to it, and
 * close frees it.
 */
package com.hp.myroom.Native;

import java.nio.ByteBuffer;

public class WebRtcAecm
{   
    private long _handle = 0;
    /**
     * This flag is only stored and read back here; bufferFarend does not check it.
     */
    private boolean _enableFarend;

    public WebRtcAecm()
    {
    }

    public void init(int sampFreq, int nrOfSamples)
    {
        _handle = AecmCreate(sampFreq, nrOfSamples);
    }

    public void close()
    {
        if (_handle != 0)
        {
            AecmDestroy(_handle);
            _handle = 0;
        }
    }

    public void enableFarend(boolean enable)
    {
        _enableFarend = enable;
    }

    public boolean isFarendEnabled()
    {
        return _enableFarend;
    }

    public void bufferFarend(DirectBuffer farEnd)
    {
        AecmBufferFarend(_handle, farEnd.getRaw());
    }

    /**
     * Returns the native result as is; msInSndCardBuf is passed to native code together with both
     * buffers.
     */
    public boolean process(DirectBuffer nearEndNoisy, DirectBuffer out, short msInSndCardBuf)
    {
        return AecmProcess(_handle, nearEndNoisy.getRaw(), out.getRaw(), msInSndCardBuf);
    }

    static
    {
        System.loadLibrary("hpmyroom");
    }

    private static native void AecmBufferFarend(long handle, ByteBuffer farEnd);
    private static native long AecmCreate(int sampFreq, int nrOfSamples);
    private static native void AecmDestroy(long handle);
    private static native boolean AecmProcess(long handle, ByteBuffer nearEndNoisy, ByteBuffer out, short msInSndCardBuf);
}
