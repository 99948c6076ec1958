/*
 * Computes colon-separated hex digests of the app's own signing certificates and caches the first
 * SHA1 value. getSha1 calls getSignatureHashes, which reads signatures through getSignatures and
 * hashes each one with digestSignature. Every method synchronizes on the class.
 */
package app.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public abstract class SignatureHelper {
    /**
     * Set in a finally block after the first getSha1 call, whatever its outcome. Later calls
     * return sha1Cache, which stays "" if that first call found nothing.
     */
    private static volatile boolean initialized = false;
    private static String sha1Cache = "";

    public static synchronized String getSha1(Context context) {
        try {
            if (initialized) {
                return sha1Cache;
            }
            String sha1 = "";
            ArrayList arrayList = getSignatureHashes(context, "SHA1");
            if (arrayList != null && !arrayList.isEmpty()) {
                sha1Cache = (String) arrayList.get(0);
                sha1 = (String) arrayList.get(0);
            }
            return sha1;
        } finally {
            initialized = true;
        }
    }

    private static synchronized String digestSignature(
            Signature signature,
            String algorithm
    ) {
        byte[] byteArray = signature.toByteArray();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            byte[] digest = messageDigest.digest(byteArray);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // OR-ing with 256 forces a three-digit hex string, so substring keeps two digits
                // including any leading zero; e.g. byte 0x0A gives "10a", then "0A".
                sb.append(
                        Integer.toHexString(b & 255 | 256)
                                .substring(1, 3)
                                .toUpperCase()
                );
                sb.append(":");
            }
            // Drops the trailing colon; e.g. two bytes give "0A:FF". An unknown algorithm prints
            // the stack trace and returns "error!".
            return sb.substring(0, sb.length() - 1);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "error!";
    }

    private static synchronized ArrayList getSignatureHashes(
            Context context,
            String algorithm
    ) {
        if (context == null || algorithm == null) {
            return null;
        }
        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        ArrayList signatureHashes = new ArrayList();
        Signature[] signatures = getSignatures(context, packageName);
        if (signatures != null) {
            for (Signature signature : signatures) {
                String hash = "error!";
                // Only "MD5", "SHA1" and "SHA256" are hashed; any other name adds "error!". Either
                // way the list gets one entry per signature.
                if ("MD5".equals(algorithm)) {
                    hash = digestSignature(signature, "MD5");
                } else if ("SHA1".equals(algorithm)) {
                    hash = digestSignature(signature, "SHA1");
                } else if ("SHA256".equals(algorithm)) {
                    hash = digestSignature(signature, "SHA256");
                }
                signatureHashes.add(hash);
            }
        }
        return signatureHashes;
    }

    private static synchronized Signature[] getSignatures(
            Context context,
            String packageName
    ) {
        try {
            // A missing package gives null, which getSignatureHashes turns into an empty list.
            return context
                    .getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    .signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
