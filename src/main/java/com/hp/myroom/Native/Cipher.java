/*
 * Wraps a native key handle from the hpmyroom library: init builds it from a key buffer, its
 * length and a nonce, encryptData and decryptData run against it, and close frees it.
 */
package com.hp.myroom.Native;

import java.nio.ByteBuffer;

public class Cipher
{	
   static 
   {        
		System.loadLibrary("hpmyroom");   
   }
  
    /**
     * Native key handle; 0 means none is held. init sets it and close resets it.
     */
    private long _handle;

    public Cipher()
    {
    }
    
    public void init(DirectBuffer key, int keyLength, long keyNonce)
    {
        _handle = initializeKey(key.getRaw(), keyLength, keyNonce);
    }
    
    public void close()
    {
        // The zero check lets close be called twice, or before init, without touching native code.
        if (_handle != 0)
        {
            destroyKey(_handle);
            
            _handle = 0;
        }
    }
    
    public int encryptData(DirectBuffer input, int inSize)
    {
        return encrypt(_handle, input.getRaw(), inSize);
    }
    
    public int decryptData(DirectBuffer input, int inSize)
    {
        return decrypt(_handle, input.getRaw(), inSize);
    }
    
    private static native long initializeKey(ByteBuffer key, int keyLength, long keyNonce);
    private static native int  destroyKey(long handle);    
    private static native int encrypt(long handle, ByteBuffer data, int size);
    private static native int decrypt(long handle, ByteBuffer data, int size);   

}
