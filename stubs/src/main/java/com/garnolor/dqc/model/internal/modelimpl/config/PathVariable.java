// Stand-in for the host platform: a named folder of the runtime configuration.
package com.garnolor.dqc.model.internal.modelimpl.config;

import java.util.Objects;

public class PathVariable {
    private String name;
    private String value;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PathVariable && Objects.equals(name, ((PathVariable) o).name)
                && Objects.equals(value, ((PathVariable) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
