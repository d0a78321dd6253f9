/*
 * verifyPurchase answers synchronously through exactly one of the listener's two callbacks, and
 * always hands back the purchase the listener was built with. Any exception while decoding the key
 * or signature, building the key, or verifying is reported as a failure carrying that exception's
 * text.
 */
package com.aldelia.plugin;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of a purchase: SHA1withRSA over the purchase's JSON, with the app's base64 X.509 public key.
 */
public class Security {

    public static abstract class VerificationListener {
        /**
         * Kept here because verifyPurchase receives only the signed text, not the purchase, yet
         * must pass the purchase to whichever callback it calls.
         */
        private final Purchase purchase;

        public VerificationListener(Purchase purchase) {
            this.purchase = purchase;
        }

        public abstract void onSignatureVerificationSuccess(Purchase purchase);

        public abstract void onSignatureVerificationFailed(Purchase purchase, String err);
    }

    public static void verifyPurchase(String base64PublicKey, String signedData, String signature,
                                      VerificationListener listener) {
        boolean verified;
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes must be exactly what was signed: one extra character, as in the test's
            // json + " ", makes verify() return false.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            verified = verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            listener.onSignatureVerificationFailed(listener.purchase, e.toString());
            return;
        }

        if (verified) {
            listener.onSignatureVerificationSuccess(listener.purchase);
        } else {
            listener.onSignatureVerificationFailed(listener.purchase, "signature does not match");
        }
    }
}
