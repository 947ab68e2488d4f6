/*
 * Push payload encryption. The device has an RSA 2048 key pair, kept in the profile as Base64
 * (android.util.Base64 NO_WRAP) of the DER encodings: the public key X.509 SubjectPublicKeyInfo,
 * the private key PKCS#8. The public key goes to the PBX with cmd_register_token. For each push
 * the PBX makes a fresh random AES key (128 bits; any AES key length works) and sends the FCM data
 *   "key"  = Base64(RSA/ECB/PKCS1Padding(AES key), with the device public key)
 *   "data" = Base64(IV (16 bytes) || AES/CBC/PKCS5Padding(UTF-8 JSON payload))
 * in standard Base64 (line breaks allowed).
 */
package com.zenvavan.glocomgo.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeysHelper {

    private static final int IV_LENGTH = 16;

    /**
     * A new RSA 2048 key pair as {Base64 public key, Base64 private key}, for Profile.setKeys.
     */
    public static String[] generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            return new String[]{
                    Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP),
                    Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP)};
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The JSON payload of a push: key and data are the FCM data values "key" and "data", privateKey
     * the profile's Base64 private key (scheme at the top of this file).
     */
    public static String decryptPayload(String key, String data, String privateKey) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
        byte[] aesKey = rsa.doFinal(Base64.decode(key, Base64.DEFAULT));

        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(bytes, 0, IV_LENGTH)));
        return new String(aes.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
