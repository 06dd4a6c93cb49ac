package com.garnolor.dqd.config.sources.date;

import com.garnolor.dqd.config.core.IDqdEffectiveDateProviderConfig;

/**
 * Effective date taken from a run parameter, parsed with the given format.
 */
public class ParameterDateProviderBean implements IDqdEffectiveDateProviderConfig {
    private String parameter;
    private String format;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
