// Stand-in for the form platform's licence service. There is no licence server here: it always refuses.
package kd.bos.license;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkLicense(String appNumber) {
        // Every application number, null included, gets a refusal in this stub, whereas the
        // platform's licence service answers from the licences actually granted.
        return new LicenseCheckResult(false, "No licence for application " + appNumber + ".");
    }
}
