// Stand-in for the host platform: the licence a LicenseManager grants. The stand-in manager never
// grants one, so nothing implements this interface.
package com.garnolor.dqc.commons.license;

public interface EffectiveLicense {

    boolean allowsOption(LicenseOption option);

    /** Licensed number of CPUs; zero or less means no limit. */
    int getCpuCount();
}
