// Stand-in for the host platform: the options a licence can allow.
package com.garnolor.dqc.commons.license;

public enum LicenseOption {
    OPTION_DQD_ENGINE
}
