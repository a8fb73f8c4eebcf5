/*
 * Turns a Base64 text public key into an RSA key and encrypts a byte array with it under PKCS#1
 * v1.5 padding; the public method parses the key first, then runs a new cipher for each call.
 */
package com.huawei.android.pushagent.a.a.a;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class d {
    private static PublicKey a(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Flag 0 is Base64 DEFAULT; the decoded bytes are parsed as an X.509 public key structure.
        byte[] keyBytes = Base64.decode(publicKey, 0);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    public static byte[] a(byte[] data, String publicKey) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher instance = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Mode 1 is Cipher.ENCRYPT_MODE, so the result is ciphertext for the key's holder.
        instance.init(1, d.a(publicKey));
        return instance.doFinal(data);
    }
}
