/*
 * Runs a licence check. If the stored policy already allows access, the callback is told at once.
 * Otherwise the checker binds to the market's licensing service, sends a random nonce and the
 * package name, and receives the answer through verifyLicense. A licensed answer counts only if
 * its RSA signature verifies against the given public key and its data starts with the same
 * response code, nonce and package; the policy then stores it. The callback and nonce are shared
 * fields, so only the latest checkAccess is answered, and onDestroy must be called to unbind.
 */
package net.jalvobex.printbot.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import net.jalvobex.printbot.licensing.util.Base64;

/** Asks the market's licensing service whether the user holds a licence. */
public class LicenseChecker extends ILicenseResultListener.Stub implements ServiceConnection {

    /**
     * These are the response codes the service sends; any other code ends in dontAllow.
     */
    private static final int LICENSED = 0x0;
    private static final int NOT_LICENSED = 0x1;
    private static final int LICENSED_OLD_KEY = 0x2;
    private static final int ERROR_NOT_MARKET_MANAGED = 0x3;

    private final Context mContext;
    private final ServerManagedPolicy mPolicy;
    private final String mEncodedPublicKey;
    private LicenseCheckerCallback mCallback;
    private long mNonce;
    private boolean mBound;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
        mEncodedPublicKey = encodedPublicKey;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        if (mPolicy.allowAccess()) {
            callback.allow();
            return;
        }
        mCallback = callback;
        mNonce = new SecureRandom().nextLong();
        // The request itself goes out later in onServiceConnected. If binding fails, the caller is
        // refused at once and nothing is stored.
        mBound = mContext.bindService(new Intent(ILicensingService.class.getName()).setPackage("com.android.vending"),
                this, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            callback.dontAllow();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            ILicensingService.Stub.asInterface(service).checkLicense(mNonce, mContext.getPackageName(), this);
        } catch (RemoteException e) {
            mCallback.dontAllow();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public synchronized void verifyLicense(int responseCode, String signedData, String signature) {
        if (responseCode == ERROR_NOT_MARKET_MANAGED) {
            mCallback.applicationError(LicenseCheckerCallback.ApplicationErrorCode.NOT_MARKET_MANAGED);
            return;
        }
        try {
            // A not-licensed answer clears the stored validity, so later checks ask the service
            // again.
            if (responseCode == NOT_LICENSED) {
                mPolicy.processServerResponse(null);
            } else if (responseCode == LICENSED || responseCode == LICENSED_OLD_KEY) {
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.decode(mEncodedPublicKey))));
                sig.update(signedData.getBytes());
                if (sig.verify(Base64.decode(signature))
                        && signedData.startsWith(responseCode + "|" + mNonce + "|" + mContext.getPackageName() + "|")) {
                    mPolicy.processServerResponse(signedData);
                    mCallback.allow();
                    return;
                }
            }
        } catch (Exception e) {
            // Refused below.
        }
        mCallback.dontAllow();
    }

    public void onDestroy() {
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
        }
    }
}
