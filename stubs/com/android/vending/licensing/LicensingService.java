// Stand-in for the market's licensing service, which can't be had here: it always refuses.
package com.android.vending.licensing;

import android.os.RemoteException;

public class LicensingService extends ILicensingService.Stub {

    @Override
    public void checkLicense(long nonce, String packageName, ILicenseResultListener listener)
            throws RemoteException {
        // Always answers not licensed with a null signature, whatever the request, unlike the
        // market's service, whose answer depends on the user's licence.
        listener.verifyLicense(0x1, "1|" + nonce + "|" + packageName + "|0|0|" + System.currentTimeMillis(), null);
    }
}
