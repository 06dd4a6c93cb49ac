// Stand-in for the host platform: the licence manager. No licence is ever effective here:
// getEffectiveLicense() always answers null, whatever licence files were given.
package com.garnolor.dqc.commons.license;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.version.VersionInfo;

import java.io.File;

public class LicenseManager {

    private final ProductDescriptor product;
    private final VersionInfo version;

    public LicenseManager(ProductDescriptor product, VersionInfo version, File[] licenseFiles) {
        this.product = product;
        this.version = version;
    }

    public void printLicenseStatus(ILogger logger, IMessageResources res) {
        logger.info(product + " " + version + ": " + res.getMessage("processor.license.none"));
    }

    public EffectiveLicense getEffectiveLicense() {
        return null;
    }

    /** Why a licence check failed, as a message key with its arguments. */
    public static class Failure {
        private final String key;
        private final Object[] args;

        public Failure(String key, Object[] args) {
            this.key = key;
            this.args = args;
        }

        public String getWritableForm(IMessageResources res) {
            return res.getMessage(key, args);
        }
    }
}
