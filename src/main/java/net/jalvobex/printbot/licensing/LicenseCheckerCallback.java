/*
 * Receives the single outcome of a licence check from LicenseChecker.
 */
package net.jalvobex.printbot.licensing;

public interface LicenseCheckerCallback {

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    enum ApplicationErrorCode {
        NOT_MARKET_MANAGED
    }
}
