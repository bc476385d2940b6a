package stubs.natives;

import com.hp.myroom.Native.OpusCodec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the Opus codec of the app's native library (Native/OpusCodec), handing on to
 * concentus. Samples in the app's buffers are 16-bit in the buffer's byte order, from index 0,
 * mono as the app opens its codecs; the encoder is told the input length in bytes and returns the
 * packet's byte count, the decoder returns samples per channel, a negative value on an error.
 */
@Implements(OpusCodec.class)
public class ShadowOpusCodec
{
    /** The app's audio: 16 kHz mono, 20 ms frames of 320 samples. */
    public static final int RATE = 16000;
    public static final int FRAME = 320;

    private static final int MAX_PACKET = 1275;
    private static final int MAX_SAMPLES = 5760;

    /** A 16 kHz mono VOIP encoder, as the app opens it; keep one per stream. */
    public static OpusEncoder newEncoder()
    {
        return encoder(RATE, 1, OpusCodec.Encoder.OPUS_APPLICATION_VOIP);
    }

    /** A 16 kHz mono decoder, as the app opens it; keep one per stream. */
    public static OpusDecoder newDecoder()
    {
        return decoder(RATE, 1);
    }

    /** Encodes one frame (320 samples for 20 ms) into one packet and returns the packet. */
    public static byte[] encode(OpusEncoder encoder, short[] samples)
    {
        return encode(encoder, samples, MAX_PACKET);
    }

    /** Decodes one packet and returns its samples (320 for a 20 ms packet). */
    public static short[] decode(OpusDecoder decoder, byte[] packet, int offset, int length)
    {
        return decode(decoder, packet, offset, length, MAX_SAMPLES);
    }

    private static byte[] encode(OpusEncoder encoder, short[] samples, int maxBytes)
    {
        byte[] packet = new byte[maxBytes];
        try
        {
            return Arrays.copyOf(packet, encoder.encode(samples, 0, samples.length, packet, 0, packet.length));
        } catch (OpusException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static short[] decode(OpusDecoder decoder, byte[] packet, int offset, int length, int maxSamples)
    {
        short[] samples = new short[maxSamples];
        try
        {
            return Arrays.copyOf(samples, decoder.decode(packet, offset, length, samples, 0, maxSamples, false));
        } catch (OpusException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static OpusEncoder encoder(int fs, int channels, int application)
    {
        try
        {
            return new OpusEncoder(fs, channels, application == OpusCodec.Encoder.OPUS_APPLICATION_VOIP
                    ? OpusApplication.OPUS_APPLICATION_VOIP : OpusApplication.OPUS_APPLICATION_AUDIO);
        } catch (OpusException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static OpusDecoder decoder(int fs, int channels)
    {
        try
        {
            return new OpusDecoder(fs, channels);
        } catch (OpusException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /** An open encoder and the frame size it was opened with. */
    private static final class Encoder
    {
        final OpusEncoder opus;
        final int frameSize;

        Encoder(OpusEncoder opus, int frameSize)
        {
            this.opus = opus;
            this.frameSize = frameSize;
        }
    }

    @Implementation
    protected static long opusEncoderCreate(int fs, int channels, int application, int frameSize)
    {
        return Handles.put(new Encoder(encoder(fs, channels, application), frameSize));
    }

    @Implementation
    protected static void opusEncoderDestroy(long handle)
    {
        Handles.remove(handle);
    }

    /** A short read is padded with silence to the whole frame, which Opus needs. */
    @Implementation
    protected static int opusEncodeData(long handle, ByteBuffer input, int inputLength, ByteBuffer output, int maxOutputLen)
    {
        Encoder encoder = Handles.get(handle);
        short[] samples = new short[encoder.frameSize];
        ByteBuffer in = input.duplicate().order(input.order()).clear();
        in.asShortBuffer().get(samples, 0, Math.min(samples.length, inputLength / 2));
        try
        {
            byte[] packet = encode(encoder.opus, samples, maxOutputLen);
            output.put(0, packet);
            return packet.length;
        } catch (IllegalArgumentException e)
        {
            return -1;
        }
    }

    @Implementation
    protected static long opus_decoder_create(int fs, int channels)
    {
        return Handles.put(decoder(fs, channels));
    }

    @Implementation
    protected static void opus_decoder_destroy(long handle)
    {
        Handles.remove(handle);
    }

    /** Writes the samples from index 0 of output; decodeFEC is not used by the app (always 0). */
    @Implementation
    protected static int opus_decode(long handle, ByteBuffer data, int inputLength, ByteBuffer output, int frameSize, int decodeFEC)
    {
        byte[] packet = new byte[inputLength];
        data.get(0, packet);
        try
        {
            short[] samples = decode(Handles.get(handle), packet, 0, inputLength, frameSize);
            output.duplicate().order(output.order()).clear().asShortBuffer().put(samples);
            return samples.length;
        } catch (IllegalArgumentException e)
        {
            return -1;
        }
    }

    /** OpusCodec.Encoder's static block loads the native library: nothing to load here. */
    @Implements(OpusCodec.Encoder.class)
    public static class ShadowEncoder
    {
        @Implementation
        protected static void __staticInitializer__()
        {
        }
    }

    /** OpusCodec.Decoder's static block loads the native library: nothing to load here. */
    @Implements(OpusCodec.Decoder.class)
    public static class ShadowDecoder
    {
        @Implementation
        protected static void __staticInitializer__()
        {
        }
    }
}
