/*
 * Holds one row of the version table: version string, upgrade start and end dates, and a note.
 * searchForLatestVersion fills it from a query result, and addVersion builds one for
 * insertVersion.
 */
package com.garnolor.dqd.datamart.db.versioning;

import java.util.Date;

/**
 * Transport class for validating and inserting rows of the version table.
 *
 */
public class DqdDatamartVersionValidatorBean {

    private String version;
    private Date upgradeFrom;
    /**
     * Null means the upgrade to this version has not been finished.
     */
    private Date upgradeTo;
    private String note;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getUpgradeFrom() {
        return upgradeFrom;
    }

    public void setUpgradeFrom(Date upgradeFrom) {
        this.upgradeFrom = upgradeFrom;
    }

    public Date getUpgradeTo() {
        return upgradeTo;
    }

    public void setUpgradeTo(Date upgradeTo) {
        this.upgradeTo = upgradeTo;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
