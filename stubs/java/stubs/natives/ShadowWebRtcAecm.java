/*
 * Robolectric shadow whose echo canceller copies near-end audio unchanged, where WebRTC AECM would
 * subtract the buffered far-end echo.
 */
package stubs.natives;

import com.hp.myroom.Native.WebRtcAecm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the mobile echo canceller of the app's native library (Native/WebRtcAecm). It passes
 * audio through: process copies the near-end frame (nrOfSamples 16-bit samples from index 0) to the
 * output and reports it processed; the far end is not used.
 */
@Implements(WebRtcAecm.class)
public class ShadowWebRtcAecm
{
    @Implementation
    protected static void __staticInitializer__()
    {
    }

    @Implementation
    protected static long AecmCreate(int sampFreq, int nrOfSamples)
    {
        return Handles.put(nrOfSamples);
    }

    @Implementation
    protected static void AecmBufferFarend(long handle, ByteBuffer farEnd)
    {
    }

    @Implementation
    protected static boolean AecmProcess(long handle, ByteBuffer nearEndNoisy, ByteBuffer out, short msInSndCardBuf)
    {
        int samples = Handles.get(handle);
        out.put(0, nearEndNoisy, 0, samples * 2);
        return true;
    }
}
