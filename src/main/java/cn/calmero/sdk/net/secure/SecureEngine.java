/*
 * Holds process-wide values: a random 16-byte key, hex-encoded once when the engine is created,
 * and the SecureInfo session that NetEngine fills in. engineInstance creates the engine lazily
 * under a lock, so every caller sees the same key and session. md5 is a stateless helper that
 * returns 32 uppercase hex characters.
 */
package cn.calmero.sdk.net.secure;

import cn.calmero.sdk.util.Utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecureEngine {
    private static SecureEngine instance;

    private final SecureInfo secureInfo = new SecureInfo();
    private final String keyExchange;

    private SecureEngine() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        keyExchange = Utility.byte2hex(key);
    }

    public static synchronized SecureEngine engineInstance() {
        if (instance == null) {
            instance = new SecureEngine();
        }
        return instance;
    }

    /**
     * @return UTF-8 字节的 MD5，十六进制
     */
    public String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return Utility.byte2hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return 本引擎的随机 16 字节密钥，十六进制
     */
    public String getKeyExchange() {
        return keyExchange;
    }

    public SecureInfo getSecureInfo() {
        return secureInfo;
    }
}
