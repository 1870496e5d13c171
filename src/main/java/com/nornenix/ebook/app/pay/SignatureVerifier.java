/*
 * Checks that purchase data was signed by the app's store key: an RSA public key (X.509, base64)
 * and a base64 SHA1withRSA signature. A key or signature that cannot be read counts as not
 * verified.
 */
package com.nornenix.ebook.app.pay;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {

    /**
     * Returns null when the text is empty or no RSA public key.
     */
    public static PublicKey parsePublicKey(String base64PublicKey) {
        try {
            byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        if (publicKey == null || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
