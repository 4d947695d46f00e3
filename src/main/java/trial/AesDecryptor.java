/*
 * Holds a 16-byte key and IV and decrypts a fixed Base64 ciphertext with AES in CBC mode with
 * PKCS5 padding, returning the plaintext bytes. All cryptographic failures are swallowed, so a
 * null result is the only signal of failure to callers.
 */
package trial;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper to perform decryption.
 */
public abstract class AesDecryptor {
    private static final byte[] KEY = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] IV = {
        0x59, (byte) 0xdd, (byte) 0xb0, 0x41, (byte) 0xba, 0x5e, (byte) 0xe6, (byte) 0x8a,
        (byte) 0xc8, 0x67, (byte) 0xe4, 0x51, 0x3a, (byte) 0xa2, (byte) 0x8c, (byte) 0xf0
    };

    private static final byte[] SALT = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    private static final byte[] NONCE = {
        0x28, (byte) 0xda, 0x72, 0x20, (byte) 0xcc, 0x2c, 0x4c, 0x03,
        0x18, 0x61, 0x44, 0x7b, 0x57, (byte) 0xa9, (byte) 0xcd, 0x4f
    };

    private static byte[] decrypt(byte[] key, String base64, byte[] iv) {
        // Flag 0 is Base64.DEFAULT, which expects the standard alphabet with padding.
        byte[] input = Base64.decode(base64, 0);
        // A 16-byte key selects AES-128. The IV must also be 16 bytes, one AES block, or init
        // throws InvalidAlgorithmParameterException and the result is null.
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParam = new IvParameterSpec(iv);

        byte[] plain = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParam);
            // doFinal checks and strips the PKCS5 padding, so a wrong key or IV usually surfaces
            // as BadPaddingException, which again yields null.
            plain = cipher.doFinal(input);
        } catch (NoSuchAlgorithmException nsae) {
            // ignore
        } catch (NoSuchPaddingException nspe) {
            // ignore
        } catch (InvalidKeyException ike) {
            // ignore
        } catch (IllegalBlockSizeException ibse) {
            // ignore
        } catch (BadPaddingException bpe) {
            // ignore
        } catch (InvalidAlgorithmParameterException iape) {
            // ignore
        }

        return plain;
    }

    /**
     * Decrypts the embedded secret; returns null if decryption fails.
     */
    public static byte[] decryptSecret() {
        return decrypt(KEY, "zlsQ0qzt1Zj15DdFAiexHcF0P6tST4C43BCqjC1+kKo=", IV);
    }

}
