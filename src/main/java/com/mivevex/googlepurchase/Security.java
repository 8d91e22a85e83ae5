/*
 * Turns the Base64 key text into an RSA PublicKey once with generatePublicKey, then tests each
 * signed JSON string and its Base64 signature against that key with verify.
 */
package com.mivevex.googlepurchase;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the app's Google Play key.
 */
public class Security {
    /**
     * Parses an X.509-encoded RSA public key given in Base64.
     *
     * @throws IOException when the text does not decode or the key does not parse.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Base64.DEFAULT accepts line breaks in pasted key text; malformed Base64 throws
            // IllegalArgumentException, which the catch below turns into an IOException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            throw new IOException("Invalid key: " + e.getMessage(), e);
        }
    }

    /**
     * True only when signature is a valid Base64 SHA1withRSA signature of data's UTF-8 bytes under
     * publicKey; false for anything else.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as a null key, null data or an undecodable signature, counts as an
            // invalid signature and does not propagate.
            return false;
        }
    }
}
