package stubs.natives;

import com.hp.myroom.Native.Cipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cipher of the app's native library (Native/Cipher), handing on to javax.crypto:
 * AES in counter mode, a stream cipher, so a packet keeps its size and decrypting is the same
 * routine as encrypting. Each packet is ciphered on its own from the key and nonce that
 * initializeKey was given, so a lost datagram does not upset the next.
 */
@Implements(Cipher.class)
public class ShadowCipher
{
    /**
     * Encrypts or decrypts data[offset, offset + length) in place and returns length. The AES key
     * is the SHA-256 of the raw key bytes; the counter starts at the nonce (big-endian, high 8 bytes
     * of the block) for every packet. The service stand-in calls this for its side of the link.
     */
    public static int crypt(byte[] key, long nonce, byte[] data, int offset, int length)
    {
        try
        {
            byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key);
            byte[] counter = ByteBuffer.allocate(16).putLong(nonce).array();
            javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(counter));
            return aes.doFinal(data, offset, length, data, offset);
        } catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static final class Key
    {
        final byte[] bytes;
        final long nonce;

        Key(byte[] bytes, long nonce)
        {
            this.bytes = bytes;
            this.nonce = nonce;
        }
    }

    /**
     * Under Robolectric this empty body runs in place of Cipher's static initializer, so nothing
     * in that block runs and any static field it would set keeps Java's default value.
     */
    @Implementation
    protected static void __staticInitializer__()
    {
    }

    @Implementation
    protected static long initializeKey(ByteBuffer key, int keyLength, long keyNonce)
    {
        byte[] bytes = new byte[keyLength];
        key.get(0, bytes);
        return Handles.put(new Key(bytes, keyNonce));
    }

    @Implementation
    protected static int encrypt(long handle, ByteBuffer data, int size)
    {
        Key key = Handles.get(handle);
        return crypt(key.bytes, key.nonce, data.array(), data.arrayOffset(), size);
    }

    @Implementation
    protected static int decrypt(long handle, ByteBuffer data, int size)
    {
        return encrypt(handle, data, size);
    }
}
