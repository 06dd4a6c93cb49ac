/*
 * Value holder naming the run parameter a date provider reads and the date format it expects for
 * that parameter; the format may be null.
 */
package com.garnolor.dqd.engine.sources.date;

public class DqdEffectiveDataProviderInput {

    private final String parameter;
    private final String format;

    public DqdEffectiveDataProviderInput(String parameter, String format) {
        this.parameter = parameter;
        this.format = format;
    }

    public String getParameter() {
        return parameter;
    }

    public String getFormat() {
        return format;
    }
}
