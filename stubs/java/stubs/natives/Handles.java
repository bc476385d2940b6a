package stubs.natives;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in for the app's native library: the handles its create calls return, each
 * naming one Java object (a key, a codec, an echo canceller); zero is never a handle.
 */
final class Handles
{
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong last = new AtomicLong();

    static long put(Object object)
    {
        long handle = last.incrementAndGet();
        objects.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle)
    {
        return (T) objects.get(handle);
    }

    static void remove(long handle)
    {
        objects.remove(handle);
    }
}
