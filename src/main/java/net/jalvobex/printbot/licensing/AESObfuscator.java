/*
 * Encrypts and decrypts short strings with AES, using a key built from the salt and the
 * application and device identifiers joined together, and carries ciphertext as unwrapped Base64
 * text. Each call rebuilds the same key, so a value decrypts only with the same three inputs.
 */
package net.jalvobex.printbot.licensing;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.jalvobex.printbot.licensing.util.Base64;

/** Obfuscates with AES, keyed to the salt, the application and the device. */
public class AESObfuscator {

    private final byte[] mSalt;
    private final String mIdentity;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        mSalt = salt;
        mIdentity = applicationId + deviceId;
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(mSalt);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the first 16 bytes of SHA-256 over salt then identity, so AES-128; identity
        // bytes use the platform default charset.
        cipher.init(mode, new SecretKeySpec(digest.digest(mIdentity.getBytes()), 0, 16, "AES"));
        return cipher;
    }

    public String obfuscate(String original) throws GeneralSecurityException {
        return Base64.encode(cipher(Cipher.ENCRYPT_MODE).doFinal(original.getBytes()));
    }

    public String unobfuscate(String obfuscated) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated)));
    }
}
