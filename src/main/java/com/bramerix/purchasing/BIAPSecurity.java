package com.bramerix.purchasing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class BIAPSecurity
{
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Google Play signs purchase data with SHA1withRSA, so verification needs this same algorithm.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    // The game's Base64 X.509 RSA licence key from Google Play. While it is empty every purchase is
    // refused.
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "";

    // True only when Google Play's Base64 signature of the purchase data matches the licence key.
    public static boolean verifyPurchase(String signedData, String signature)
    {
        // A missing piece refuses the purchase before any crypto runs. While the key is empty,
        // every call ends here.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY))
        {
            Log.e("BIAPSecurity", "Purchase verification failed: missing data, signature or key.");
            return false;
        }

        try
        {
            // A malformed Base64 key throws IllegalArgumentException and a bad key spec throws a
            // GeneralSecurityException. Both are caught below as a refusal.
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // The exact string Google Play returned must be verified, since any change to its
            // bytes fails the check.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // A mismatch gives false, and a garbled signature may throw instead, which also ends
            // as false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (IllegalArgumentException | GeneralSecurityException e)
        {
            Log.e("BIAPSecurity", "Purchase verification failed.", e);
            return false;
        }
    }
}
