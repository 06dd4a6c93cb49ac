// Stand-in for the host platform: an object source of a given format and name (prefix).
package com.garnolor.dqc.expressions.model.data;

public class SimpleObjectSource implements IObjectSource {
    private final IObjectFormat format;
    private final String name;

    public SimpleObjectSource(IObjectFormat format, String name) {
        this.format = format;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IObjectFormat getFormat() {
        return format;
    }
}
