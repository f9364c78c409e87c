package net.jalvobex.printbot.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

import net.jalvobex.printbot.licensing.AESObfuscator;
import net.jalvobex.printbot.licensing.LicenseChecker;
import net.jalvobex.printbot.licensing.LicenseCheckerCallback;
import net.jalvobex.printbot.licensing.ServerManagedPolicy;
import net.jalvobex.printbot.licensing.util.Base64;

/**
 * The activity is meant to be started for a result: every callback path calls setResult on the
 * launching intent and then finish.
 */
public class PrintBotPro extends Activity {

    public static final String DEAR_HAX0R = "Please hack me if you want. I refuse to obufscate this just because of you. You may use this app for yourself. But if you make this publicly available, we'll lock you out on the server side.";
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final String BASE64_MODULUS = "AKWWgylcZ7imNATukTHmyUhre1nuda8uNE3ztmQkbZuVGNTIAkoAz/J+Fhpv8zHwdo9swkxFYXl17t29YlQjSFhbeCkeJCGKjMyGFbLKp2fjpKkE5QgpqFtxOjeNDPqwlrVfUICwD2zebP8DBMbhZDREoNXuL2n3EoyOoT4LlPYl";
    private static final String BASE64_PRIVATE = "YOUR_BASE64_PRIVATE_EXPONENT";
    private static final String TAG = "PrintBot";

    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Set in onCreate and released in onDestroy.
     */
    private LicenseChecker mChecker;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license);
        String deviceId = getDeviceIdHash();

        mChecker = new LicenseChecker(
                this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY);
        mChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow() {
                // Reuses the launching intent, so any extras the caller sent go back with the
                // result.
                Intent data = getIntent();
                try {
                    // Sign the salt and device id with the private key and return it as "PL".
                    Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
                    KeyFactory kf = KeyFactory.getInstance(PK_ALGORITHM);
                    // BigInteger reads the bytes as big-endian two's complement, so a value whose
                    // top bit is set becomes negative unless a zero byte leads it.
                    BigInteger modulus = new BigInteger(Base64.decode(BASE64_MODULUS));
                    BigInteger privateExponent = new BigInteger(Base64.decode(BASE64_PRIVATE));

                    RSAPrivateKeySpec privKey = new RSAPrivateKeySpec(modulus, privateExponent);
                    RSAPrivateKey privateKey = (RSAPrivateKey) kf.generatePrivate(privKey);

                    // A verifier must feed the same bytes in the same order: the salt first, then
                    // the device string's bytes in the platform default charset.
                    sig.initSign(privateKey);
                    sig.update(SALT);
                    // The device string is computed again here rather than reused from onCreate;
                    // the same device inputs give the same string.
                    sig.update(getDeviceIdHash().getBytes());
                    byte[] sigBytes = sig.sign();

                    data.putExtra("PL", Base64.encode(sigBytes));
                    setResult(Activity.RESULT_OK, data);
                }catch(Throwable t){
                    // Any failure while building the key or signing is reported as
                    // RESULT_FIRST_USER, the same code used for application errors.
                    setResult(Activity.RESULT_FIRST_USER, data);
                }
                finish();
            }

            @Override
            public void dontAllow() {
                Intent data = getIntent();
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }

            @Override
            public void applicationError(ApplicationErrorCode errorCode) {
                Log.w(TAG, "applicationError " + errorCode);
                Intent data = getIntent();
                setResult(Activity.RESULT_FIRST_USER, data);
                finish();
            }

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Assumes onCreate has already assigned mChecker.
        mChecker.onDestroy();
    }

    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private static final String PK_ALGORITHM = "RSA";
    private static final String DIGEST_ALGORITHM = "SHA1";
    private static final String BROKEN_ID = "9774d56d682e549c";
    private static final String BROKEN_ARCHOS_ID = "dead00beef";
    private static final String EMPTY_MAC = "00:00:00:00:00:00";
    private static final String EMULATOR_IMEI = "000000000000000";

    /**
     * Returns a decimal bit mask of the sources used, followed by 40 lowercase hex digits of their
     * SHA-1. For example, with both the IMEI and the Android ID usable, the mask is 1|2 = 3, so
     * the result is "3" followed by the hex digest.
     */
    private String getDeviceIdHash() {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch(NoSuchAlgorithmException ex) {
            Log.e(TAG, "NoSuchAlgorithmException", ex);
            throw new RuntimeException(ex);
        }

        int deviceIdParts = 0;

        TelephonyManager telephony =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephony.getDeviceId();

        // Skip the emulator's IMEI.
        if(imei != null && !EMULATOR_IMEI.equals(imei)) {
            deviceIdParts |= 1;
            digest.update(imei.getBytes());
        }

        // Skip known broken Android IDs.
        String androidSecureId =
            Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if(androidSecureId != null
            && !BROKEN_ID.equals(androidSecureId)
            && !BROKEN_ARCHOS_ID.equals(androidSecureId)) {
            deviceIdParts |= 2;
            digest.update(androidSecureId.getBytes());
        }

        // The Wi-Fi MAC is only a fallback, tried when neither the IMEI nor the Android ID was
        // used.
        if(deviceIdParts == 0) {
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            if(wifiInfo != null) {
                String wifiMacAddress = wifiInfo.getMacAddress();
                if(wifiMacAddress != null && wifiMacAddress.length() > 0
                    && !EMPTY_MAC.equals(wifiMacAddress)) {
                    deviceIdParts |= 4;
                    digest.update(wifiMacAddress.getBytes());
                }
            }
        }

        byte[] digestBytes = digest.digest();
        StringBuilder digestHex = new StringBuilder(digestBytes.length*2);
        for(byte b : digestBytes) {
            // Masking keeps the nibbles in the range 0..15 even for negative bytes. For example,
            // byte -89 (0xA7) gives 0xA0 >> 4 = 10, which is 'a', then 7, which is '7'.
            digestHex.append(HEXES.charAt(( b & 0xF0 ) >> 4)).append(HEXES.charAt(b & 0x0F));
        }
        // Adding an int to a String writes the mask as decimal digits in front of the hex digest.
        return deviceIdParts+digestHex.toString();
    }

    /** The hex digits 0 - 9, a - f. */
    private static final String HEXES = "0123456789abcdef";
}
