/*
 * Encrypts and decrypts strings with DES under a fixed key built from SECRET_PHRASE. encrypt turns
 * UTF-8 text into Base64 ciphertext, and decrypt reverses both steps. decrypt therefore accepts
 * only text that encrypt produced with the same key.
 */
package com.hp.myroom.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Crypto {

    private static final String ALGO = "DES";
    private static final byte[] SECRET_PHRASE = new String("PLACEHOLDER_SECRET").getBytes();
    private static final String CHARSET = "UTF-8";

    private static SecretKey getSecretKey() throws Exception {
        // DESKeySpec takes the first 8 bytes of the array and throws if it holds fewer than 8, so
        // the phrase must stay at least 8 bytes long.
        DESKeySpec keySpec = new DESKeySpec(SECRET_PHRASE);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGO);
        SecretKey key = keyFactory.generateSecret(keySpec);
        return key;
    }

    /**
     * Encrypts the text with DES and returns it Base64 encoded.
     * @param clearText
     * @return Encrypted text.
     * @throws Exception
     */
    public static String encrypt(final String clearText) throws Exception {
        final byte[] input = clearText.getBytes(CHARSET);
        // The bare "DES" transformation leaves mode and padding to the provider default. Both
        // methods must request the same string for their output to match.
        final Cipher cipher = Cipher.getInstance(ALGO);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        // Base64.DEFAULT inserts line breaks into long output. decrypt decodes with the same flag.
        final String encryptedText = Base64.encodeToString(cipher.doFinal(input), Base64.DEFAULT);
        return encryptedText;
    }

    /**
     * A corresponding way of de-crypting stuff.
     *  
     * @param encryptedText
     * @return Decrypted text
     * @throws Exception
     */
    public static String decrypt(String encryptedText) throws Exception {
        final byte[] encryptedData = Base64.decode(encryptedText, Base64.DEFAULT);
        final Cipher cipher = Cipher.getInstance(ALGO);
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey());
        // doFinal throws if the data is not a whole number of cipher blocks or its padding does
        // not check out under this key.
        byte[] decryptedData = cipher.doFinal(encryptedData);
        String clearText = new String(decryptedData, CHARSET);
        return clearText;
    }
}
