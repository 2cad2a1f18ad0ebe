/*
 * Replacement of the maker's AES utility (kd.scm.common): AES/ECB/PKCS5Padding decryption of a Base64 cipher text,
 * with the key of the setting "aesKey" (16, 24 or 32 characters). stubs/README.md says how to make a cipher text.
 */
package kd.scm.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.Store;

public class AESUtil {
    public static String decryptToStringNew(String cipherText) throws Exception {
        byte[] key = String.valueOf(Store.setting("aesKey", "")).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
