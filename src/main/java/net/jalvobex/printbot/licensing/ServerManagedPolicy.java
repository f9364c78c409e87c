/*
 * Stores the VT value from signed licence data, encrypted, in private preferences, and grants
 * access while the current time in milliseconds has not passed it.
 */
package net.jalvobex.printbot.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.security.GeneralSecurityException;

/** Keeps a verified licensed answer, obfuscated, until its VT. */
public class ServerManagedPolicy {

    private static final String VALIDITY_TIMESTAMP = "validityTimestamp";

    private final SharedPreferences mPreferences;
    private final AESObfuscator mObfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        mPreferences = context.getSharedPreferences("ServerManagedPolicy", Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
    }

    void processServerResponse(String signedData) throws GeneralSecurityException {
        // Swapping ':' for '?' lets Uri read the fields as a query. Null input, or data without
        // VT, stores null and so removes the saved value.
        String validity = signedData == null ? null : Uri.parse(signedData.replace(':', '?')).getQueryParameter("VT");
        mPreferences.edit().putString(VALIDITY_TIMESTAMP,
                validity == null ? null : mObfuscator.obfuscate(validity)).commit();
    }

    public boolean allowAccess() {
        try {
            // A missing, undecryptable or non-numeric value throws and counts as refusal.
            String validity = mObfuscator.unobfuscate(mPreferences.getString(VALIDITY_TIMESTAMP, null));
            return System.currentTimeMillis() <= Long.parseLong(validity);
        } catch (Exception e) {
            return false;
        }
    }
}
