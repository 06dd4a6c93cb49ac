// Stand-in for the host platform: holds the default licence manager of the process. The manager it
// sets up never grants a licence (see LicenseManager).
package com.garnolor.dqc.model.licenses;

import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.license.ProductDescriptor;
import com.garnolor.dqc.commons.version.VersionInfo;

import java.io.File;

public final class CoreLicenseManagerProvider {

    private static LicenseManager defaultInstance;

    private CoreLicenseManagerProvider() {
    }

    public static synchronized void setupDefaultInstance(ProductDescriptor product, VersionInfo version, boolean replace, File[] licenseFiles) {
        if (defaultInstance == null || replace) {
            defaultInstance = new LicenseManager(product, version, licenseFiles);
        }
    }

    /** @return the manager set up before, null if none was */
    public static synchronized LicenseManager getDefaultInstance() {
        return defaultInstance;
    }

    public static synchronized boolean isSetUp() {
        return defaultInstance != null;
    }
}
