package com.android.vending.licensing;

interface ILicenseResultListener {
    oneway void verifyLicense(int responseCode, String signedData, String signature);
}
