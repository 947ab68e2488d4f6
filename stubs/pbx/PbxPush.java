/*
 * Stand-in for the PBX server's push sender (see PbxServer): encrypts a push payload for the public
 * key a device registered with cmd_register_token, as the app's KeysHelper.decryptPayload expects,
 * and returns the FCM data map {key, data} that the Firebase stand-in delivers.
 * Scheme (KeysHelper's): a fresh AES-128 key; "key" = Base64(RSA/ECB/PKCS1Padding(aes key)) with
 * the device's X.509 RSA public key (Base64); "data" = Base64(iv(16) || AES/CBC/PKCS5Padding(json)).
 */
package pbx;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PbxPush {

    /** The data map {key, data} carrying json encrypted for publicKeyBase64. */
    public static Map<String, String> encrypt(String publicKeyBase64, String json) {
        try {
            SecureRandom rnd = new SecureRandom();
            byte[] aes = new byte[16], iv = new byte[16];
            rnd.nextBytes(aes);
            rnd.nextBytes(iv);
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKeyBase64)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, pub);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(iv));
            byte[] body = c.doFinal(json.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(body, 0, data, iv.length, body.length);
            Map<String, String> m = new HashMap<>();
            m.put("key", Base64.getEncoder().encodeToString(rsa.doFinal(aes)));
            m.put("data", Base64.getEncoder().encodeToString(data));
            return m;
        } catch (Exception e) {
            throw new IllegalStateException("push encryption failed", e);
        }
    }
}
