package stubs.natives;

import android.graphics.Bitmap;

import com.hp.myroom.Native.VP8Codec;

import org.jcodec.codecs.vpx.VP8Decoder;
import org.jcodec.codecs.vpx.VP8Encoder;
import org.jcodec.codecs.vpx.VPXBooleanDecoder;
import org.jcodec.codecs.vpx.VPXBooleanEncoder;
import org.jcodec.codecs.vpx.VPXConst;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the VP8 codec of the app's native library (Native/VP8Codec), handing on to jcodec
 * (org.jcodec.codecs.vpx). jcodec's encoder writes key frames only, at a fixed quantizer (the
 * bitrate and key-frame distance are not used), and its decoder decodes key frames only; an inter
 * frame from elsewhere yields no new picture. Pictures have even widths and heights.
 */
@Implements(VP8Codec.class)
public class ShadowVP8Codec
{
    /** jcodec's quantizer index (0 to 127) for every frame. */
    private static final int QUANTIZER = 20;

    /** Encodes an ARGB picture (even width and height) into one VP8 key frame. */
    public static byte[] encodeArgb(int[] argb, int width, int height)
    {
        Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        byte[] data = rgb.getPlaneData(0);
        for (int i = 0; i < width * height; i++)
        {
            data[3 * i] = (byte) ((argb[i] >> 16) - 128);
            data[3 * i + 1] = (byte) ((argb[i] >> 8) - 128);
            data[3 * i + 2] = (byte) (argb[i] - 128);
        }
        Picture yuv = Picture.create(width, height, ColorSpace.YUV420);
        ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420).transform(rgb, yuv);
        return encode(yuv);
    }

    /**
     * Decodes one VP8 frame to ARGB pixels, row by row; size[0] and size[1] get its width and
     * height. Returns null, leaving size, for an inter frame, which jcodec cannot decode.
     */
    public static int[] decodeArgb(byte[] frame, int offset, int length, int[] size)
    {
        if ((frame[offset] & 1) != 0)
            return null;
        int width = frame[offset + 6] & 0xFF | (frame[offset + 7] & 0x3F) << 8;
        int height = frame[offset + 8] & 0xFF | (frame[offset + 9] & 0x3F) << 8;
        byte[][] planes = new byte[3][((width + 15) & ~15) * ((height + 15) & ~15)];
        Picture yuv = new VP8Decoder().decodeFrame(ByteBuffer.wrap(frame, offset, length), planes);
        Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        ColorUtil.getTransform(ColorSpace.YUV420, ColorSpace.RGB).transform(yuv, rgb);
        byte[] data = rgb.getPlaneData(0);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++)
            argb[i] = 0xFF000000 | (data[3 * i] + 128) << 16 | (data[3 * i + 1] + 128) << 8 | (data[3 * i + 2] + 128);
        size[0] = width;
        size[1] = height;
        return argb;
    }

    private static byte[] encode(Picture yuv)
    {
        VP8Encoder encoder = VP8Encoder.createVP8Encoder(QUANTIZER);
        ByteBuffer frame = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv))).getData();
        return new SkipFlags(frame, yuv.getWidth(), yuv.getHeight()).frame;
    }

    /**
     * jcodec's decoder reads only frames whose first partition gives each macroblock a skip flag
     * (mb_no_coeff_skip 1), and jcodec's encoder writes none. This copies the encoder's first
     * partition bit by bit (RFC 6386, 9.2 to 9.11 and 19.2), turning mb_no_coeff_skip on and giving
     * each macroblock the flag "not skipped" before its modes; the encoder codes every macroblock
     * as 16x16 prediction, which is all this copies. The coefficients' partition is kept as it is.
     */
    private static final class SkipFlags
    {
        private static final int PROB_NOT_SKIPPED = 255;

        final byte[] frame;
        private final VPXBooleanDecoder in;
        private final VPXBooleanEncoder out;

        SkipFlags(ByteBuffer frame, int width, int height)
        {
            int start = frame.position();
            int tag = frame.get(start) & 0xFF | (frame.get(start + 1) & 0xFF) << 8 | (frame.get(start + 2) & 0xFF) << 16;
            int firstSize = tag >>> 5;
            int macroblocks = ((width + 15) >> 4) * ((height + 15) >> 4);
            in = new VPXBooleanDecoder(frame.duplicate().position(start + 10).limit(start + 10 + firstSize).slice(), 0);
            ByteBuffer first = ByteBuffer.allocate(firstSize + macroblocks + 16);
            out = new VPXBooleanEncoder(first);

            copy(2); // colour space, clamping
            int[] segmentProbs = {255, 255, 255};
            boolean segmentMap = false;
            if (copy(1) == 1)
            {
                segmentMap = copy(1) == 1;
                if (copy(1) == 1)
                {
                    copy(1);
                    for (int i = 0; i < 4; i++)
                        copySigned(7);
                    for (int i = 0; i < 4; i++)
                        copySigned(6);
                }
                for (int i = 0; segmentMap && i < 3; i++)
                    if (copy(1) == 1)
                        segmentProbs[i] = copy(8);
            }
            copy(10); // filter type, level, sharpness
            if (copy(1) == 1 && copy(1) == 1)
                for (int i = 0; i < 8; i++)
                    copySigned(6);
            copy(2 + 7); // partitions, quantizer
            for (int i = 0; i < 5; i++)
                copySigned(4);
            copy(1); // refresh entropy probabilities
            for (int[][][] a : VPXConst.tokenProbUpdateFlagProbs)
                for (int[][] b : a)
                    for (int[] c : b)
                        for (int prob : c)
                            if (copyBit(prob) == 1)
                                copy(8);
            in.readBitEq(); // mb_no_coeff_skip, 0
            out.writeBit(128, 1);
            for (int i = 7; i >= 0; i--)
                out.writeBit(128, PROB_NOT_SKIPPED >> i & 1);
            for (int m = 0; m < macroblocks; m++)
            {
                if (segmentMap)
                    copyBit(segmentProbs[copyBit(segmentProbs[0]) == 1 ? 2 : 1]);
                out.writeBit(PROB_NOT_SKIPPED, 0);
                copyBit(145); // not B_PRED
                copyBit(copyBit(156) == 0 ? 163 : 128);
                if (copyBit(142) == 1 && copyBit(114) == 1)
                    copyBit(183);
            }
            out.stop();
            first.flip();

            int rest = frame.limit() - (start + 10 + firstSize);
            ByteBuffer result = ByteBuffer.allocate(10 + first.remaining() + rest);
            int newTag = tag & 0x1F | first.remaining() << 5;
            result.put((byte) newTag).put((byte) (newTag >> 8)).put((byte) (newTag >> 16));
            result.put(frame.duplicate().position(start + 3).limit(start + 10));
            result.put(first);
            result.put(frame.duplicate().position(start + 10 + firstSize));
            this.frame = result.array();
        }

        private int copyBit(int prob)
        {
            int bit = in.readBit(prob);
            out.writeBit(prob, bit);
            return bit;
        }

        /** Copies an unsigned literal of n bits (probability one half each) and returns it. */
        private int copy(int n)
        {
            int value = 0;
            for (int i = 0; i < n; i++)
                value = value << 1 | copyBit(128);
            return value;
        }

        /** Copies an optional signed value: a flag, then n bits and a sign. */
        private void copySigned(int n)
        {
            if (copy(1) == 1)
                copy(n + 1);
        }
    }

    /**
     * NV21 (width x height, as the camera gives it) to a YUV420 picture turned clockwise by
     * rotate degrees, so 90 and 270 swap width and height.
     */
    private static Picture fromNV21(byte[] nv21, int width, int height, int rotate)
    {
        boolean swap = rotate == 90 || rotate == 270;
        Picture yuv = Picture.create(swap ? height : width, swap ? width : height, ColorSpace.YUV420);
        byte[] y = yuv.getPlaneData(0), u = yuv.getPlaneData(1), v = yuv.getPlaneData(2);
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
                y[turn(col, row, width, height, rotate)] = (byte) (nv21[row * width + col] - 128);
        int cw = width / 2, ch = height / 2;
        for (int row = 0; row < ch; row++)
            for (int col = 0; col < cw; col++)
            {
                int i = width * height + 2 * (row * cw + col), d = turn(col, row, cw, ch, rotate);
                v[d] = (byte) (nv21[i] - 128);
                u[d] = (byte) (nv21[i + 1] - 128);
            }
        return yuv;
    }

    /** Index, in the turned plane, of pixel (x, y) of a w x h plane turned clockwise by rotate. */
    private static int turn(int x, int y, int w, int h, int rotate)
    {
        switch (rotate)
        {
            case 90: return x * h + (h - 1 - y);
            case 180: return (h - 1 - y) * w + (w - 1 - x);
            case 270: return (w - 1 - x) * h + y;
            default: return y * w + x;
        }
    }

    /** The last picture a decoder decoded, and whether getDecodedFrame has handed it on. */
    private static final class Decoded
    {
        int[] argb;
        int[] size = new int[2];
        boolean fresh;
    }

    @Implementation
    protected static long createEncoder(int width, int height, int kfMaxDist, int bitrate)
    {
        return Handles.put(new int[] {width, height});
    }

    @Implementation
    protected static void destroyEncoder(long encoder)
    {
        Handles.remove(encoder);
    }

    /**
     * Encodes the NV21 frame at index 0 of inBuf into outBuf from index 0. The encoder was created
     * with the turned picture's size, so for 90 and 270 the camera frame is height x width of it.
     * Returns the size, with the key-frame flag (always 1) in bits 32 to 39.
     */
    @Implementation
    protected static long encodeData(long encoder, ByteBuffer inBuf, int inSize, ByteBuffer outBuf, boolean forceKeyFrame, int rotate)
    {
        int[] size = Handles.get(encoder);
        boolean swap = rotate == 90 || rotate == 270;
        byte[] nv21 = new byte[inSize];
        inBuf.get(0, nv21);
        byte[] frame = encode(fromNV21(nv21, swap ? size[1] : size[0], swap ? size[0] : size[1], rotate));
        outBuf.put(0, frame);
        // forceKeyFrame is never read here, and since every frame written is a key frame, the
        // output is what forcing one would give anyway.
        return frame.length | 1L << 32;
    }

    @Implementation
    protected static long createDecoder()
    {
        return Handles.put(new Decoded());
    }

    @Implementation
    protected static void destroyDecoder(long decoder)
    {
        Handles.remove(decoder);
    }

    @Implementation
    protected static void decodeData(long decoder, ByteBuffer buf, int size)
    {
        Decoded decoded = Handles.get(decoder);
        byte[] frame = new byte[size];
        buf.get(0, frame);
        int[] argb = decodeArgb(frame, 0, size, decoded.size);
        if (argb != null)
        {
            decoded.argb = argb;
            decoded.fresh = true;
        }
    }

    /** Fills the caller's ARGB_8888 Bitmap with the last decoded picture; false when none is new. */
    @Implementation
    protected static boolean getDecodedFrame(long decoder, Object bmp)
    {
        Decoded decoded = Handles.get(decoder);
        if (!decoded.fresh)
            return false;
        decoded.fresh = false;
        ((Bitmap) bmp).setPixels(decoded.argb, 0, decoded.size[0], 0, 0, decoded.size[0], decoded.size[1]);
        return true;
    }

    /** VP8Codec.Encoder's static block loads the native library: nothing to load here. */
    @Implements(VP8Codec.Encoder.class)
    public static class ShadowEncoder
    {
        @Implementation
        protected static void __staticInitializer__()
        {
        }
    }

    /** VP8Codec.Decoder's static block loads the native library: nothing to load here. */
    @Implements(VP8Codec.Decoder.class)
    public static class ShadowDecoder
    {
        @Implementation
        protected static void __staticInitializer__()
        {
        }
    }
}
