package com.garnolor.dqd.upgrade.migrations.v11_0_0;

import java.util.Objects;

/**
 * Identification of a source model by its code and the code of its system. Used as a map key
 * joining the models of the datamart with the models of the active configuration.
 */
public class DqdV11ModelBean {

    private final String modelCode;
    private final String systemCode;

    /**
     * Constructor
     *
     * @param modelCode  code of the model
     * @param systemCode  code of the model's system
     */
    public DqdV11ModelBean(String modelCode, String systemCode) {
        this.modelCode = modelCode;
        this.systemCode = systemCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DqdV11ModelBean)) {
            return false;
        }
        DqdV11ModelBean other = (DqdV11ModelBean) o;
        return Objects.equals(modelCode, other.modelCode) && Objects.equals(systemCode, other.systemCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelCode, systemCode);
    }

    /**
     * Used in messages, e.g. "SYS/MODEL".
     */
    @Override
    public String toString() {
        return systemCode + "/" + modelCode;
    }
}
