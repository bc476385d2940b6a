package stubs.natives;

import com.hp.myroom.Native.DirectBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Stand-in for the phone's direct memory behind Native/DirectBuffer: on the phone a direct
 * ByteBuffer has a backing array, which the app reads through getRawArray(); the JVM's has none,
 * so allocateDirect gives a DirectBuffer holding an array-backed buffer of the same size.
 */
@Implements(DirectBuffer.class)
public class ShadowDirectBuffer
{
    @Implementation
    protected static DirectBuffer allocateDirect(int size)
    {
        DirectBuffer buffer = ReflectionHelpers.callConstructor(DirectBuffer.class);
        // A heap buffer, so isDirect() is false, unlike one from ByteBuffer.allocateDirect.
        ReflectionHelpers.setField(buffer, "_actualBuffer", ByteBuffer.allocate(size));
        return buffer;
    }
}
