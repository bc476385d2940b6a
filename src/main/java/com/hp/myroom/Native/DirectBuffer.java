/*
 * Wraps a java.nio direct ByteBuffer so native wrappers can hand getRaw to JNI calls; the other
 * methods forward to that buffer's position-based reads and writes.
 */
package com.hp.myroom.Native;

import java.nio.ByteBuffer;

public class DirectBuffer
{
    private DirectBuffer()
    {
    }
    private ByteBuffer _actualBuffer;
    
    /**
     * This is the only way to build one, so the private constructor ensures every instance holds a
     * direct buffer of the requested capacity.
     */
    public static DirectBuffer allocateDirect(int size)
    {
        DirectBuffer retVal = new DirectBuffer();
        
        retVal._actualBuffer = ByteBuffer.allocateDirect(size);
        
        return retVal;
    }
    public ByteBuffer getRaw()
    {
        return _actualBuffer;
    }
    public void rewind()
    {
        _actualBuffer.rewind();
    }
    public void put(byte[] input)
    {
        _actualBuffer.put(input);
    }
    public void put(byte[] input, int offset, int size)
    {
        _actualBuffer.put(input, offset, size);
    }
    public short getShort()
    {
        return _actualBuffer.getShort();
    }
    public byte[] getRawArray()
    {
        return _actualBuffer.array();
    }
    public int getRawArrayOffset()
    {
        return _actualBuffer.arrayOffset();
    }
}
