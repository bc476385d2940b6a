package com.hp.myroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.hp.myroom.Native.DirectBuffer;
import com.hp.myroom.Native.OpusCodec;
import com.hp.myroom.Native.VP8Codec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The app's audio, video and UDP cipher paths through its Native classes, run on the stand-in
 * native library of stubs/java/stubs/natives.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest
{
    private static final int FRAME = 320;

    /** RecordAudio's encoder and AudioThread's decoder, set up as they are: a 440 Hz tone survives. */
    @Test
    public void opusFramesComeBackThroughTheDecoder()
    {
        OpusCodec.Encoder encoder = new OpusCodec.Encoder();
        encoder.open(16000, 1, FRAME);
        OpusCodec.Decoder decoder = new OpusCodec.Decoder();
        decoder.open(16000, 1);
        DirectBuffer input = DirectBuffer.allocateDirect(FRAME * 2);
        DirectBuffer packet = DirectBuffer.allocateDirect(FRAME * 2);
        DirectBuffer output = null;
        for (int f = 0; f < 5; f++)
        {
            input.rewind();
            for (int i = 0; i < FRAME; i++)
            {
                int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * (f * FRAME + i) / 16000));
                input.put(new byte[] {(byte) (s >> 8), (byte) s});
            }
            int size = encoder.encode(input, FRAME * 2, packet, FRAME * 2);
            assertTrue(size > 0 && size < FRAME * 2);
            output = DirectBuffer.allocateDirect(FRAME * 2);
            assertEquals(FRAME, decoder.decode(packet, size, output, FRAME, 0));
        }
        encoder.close();
        decoder.close();

        double energy = 0;
        int crossings = 0;
        short last = 0;
        output.rewind();
        for (int i = 0; i < FRAME; i++)
        {
            short s = output.getShort();
            energy += s * (double) s;
            if (i > 0 && (s < 0) != (last < 0))
                crossings++;
            last = s;
        }
        double rms = Math.sqrt(energy / FRAME);
        assertTrue("rms " + rms, rms > 8000 / Math.sqrt(2) * 0.7 && rms < 8000 / Math.sqrt(2) * 1.3);
        assertTrue("crossings " + crossings, Math.abs(crossings - 17.6) <= 2);
    }

    /**
     * Video's encoder for a camera turned by 90 degrees (width and height swapped) and
     * VideoThread's decoder: the 160x120 NV21 frame, red on top and blue below, shows turned
     * clockwise in a 120x160 Bitmap, red on the right.
     */
    @Test
    public void vp8FrameTurnedByTheEncoderShowsInTheBitmap() throws Exception
    {
        int width = 160, height = 120;
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++)
            Arrays.fill(nv21, row * width, (row + 1) * width, (byte) (row < height / 2 ? 81 : 41));
        for (int i = width * height; i < nv21.length; i += 2)
        {
            boolean top = (i - width * height) / width < height / 4;
            nv21[i] = (byte) (top ? 240 : 110); // V
            nv21[i + 1] = (byte) (top ? 90 : 240); // U
        }
        DirectBuffer camera = DirectBuffer.allocateDirect(nv21.length);
        camera.put(nv21);
        camera.rewind();

        VP8Codec.Encoder encoder = new VP8Codec.Encoder(height, width, 300, 800);
        VP8Codec.Encoder.EncodedFrame frame = encoder.encode(camera, nv21.length, false, 90);
        encoder.close();
        assertTrue(frame.IsKeyFrame);
        assertTrue(frame.Size > 0 && frame.Size < nv21.length / 10);

        VP8Codec.Decoder decoder = new VP8Codec.Decoder();
        Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        assertFalse(decoder.getNextFrameBMP(bitmap));
        decoder.decode(frame.Data, frame.Size);
        assertTrue(decoder.getNextFrameBMP(bitmap));
        assertFalse(decoder.getNextFrameBMP(bitmap));
        decoder.close();

        assertColour(Color.RED, bitmap.getPixel(height * 3 / 4, width / 2));
        assertColour(Color.BLUE, bitmap.getPixel(height / 4, width / 2));
    }

    private static void assertColour(int expected, int actual)
    {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xFF, actual >> shift & 0xFF, 24);
    }

    /**
     * A datagram finished with the cipher UdpSocket sets up from the room's key is not plain on
     * the wire and reads back equal; each datagram deciphers on its own, in any order.
     */
    @Test
    public void encryptedDatagramsReadBackEqual() throws Exception
    {
        UdpSocket udp = new UdpSocket();
        udp.setTarget("localhost", 5228, "room key 0123456789".getBytes());

        QObjMsg plain = chatMessage("hello");
        plain.finishMsg();
        QObjMsg first = chatMessage("hello");
        first.finishMsg(udp.cipher);
        QObjMsg second = chatMessage("second");
        second.finishMsg(udp.cipher);

        assertEquals(plain.size(), first.size());
        assertArrayEquals(Arrays.copyOf(plain.data(), 7), Arrays.copyOf(first.data(), 7));
        assertFalse(Arrays.equals(Arrays.copyOf(plain.data(), plain.size()), Arrays.copyOf(first.data(), first.size())));

        QObjMsg read = new QObjMsg(second.data(), second.size(), udp.cipher);
        assertEquals(44, read.opcode);
        assertEquals(7L, read.readUint64());
        assertEquals("second", read.readString());
        read = new QObjMsg(first.data(), first.size(), udp.cipher);
        assertEquals(7L, read.readUint64());
        assertEquals("hello", read.readString());
    }

    private static QObjMsg chatMessage(String text) throws Exception
    {
        QObjMsg msg = new QObjMsg(44);
        msg.addUint64(7);
        msg.addString(text);
        return msg;
    }

    /** App.onCreate builds Vroom with its echo canceller, video thread and audio paths. */
    @Test
    public void appStartsWithItsMediaPaths()
    {
        assertNotNull(App.getApp().getVroom());
    }
}
