// Stand-in for the host platform: a fixed array of object sources.
package com.garnolor.dqc.expressions.model.data;

public class SimpleObjectSourceProvider implements IObjectSourceProvider {
    private final IObjectSource[] sources;

    public SimpleObjectSourceProvider(IObjectSource[] sources) {
        this.sources = sources.clone();
    }

    @Override
    public IObjectSource[] getSources() {
        return sources.clone();
    }
}
