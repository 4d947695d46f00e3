/*
 * Provides the only factory for the cipher of encrypted licence files, and that factory never
 * succeeds.
 */
package app.license;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * The cipher that reads licence files an older version saved encrypted. Their key is not part of
 * this code and none is made, so such a file can't be read: createCipher refuses, and the caller
 * treats the file as missing. Licence files are saved as plain XML.
 */
public abstract class CryptoUtils {

    public static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        // Every call throws NoSuchAlgorithmException, so no Cipher is ever returned and every
        // encrypted file stays unread.
        throw new NoSuchAlgorithmException("no key for encrypted licence files");
    }
}
