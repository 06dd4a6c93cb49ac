// Stand-in for the host platform: name and type of one attribute of an expression object.
package com.garnolor.dqc.expressions.model.data;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

public class ObjectAttributeInfo {
    private final String name;
    private final RuntimeDataType type;

    public ObjectAttributeInfo(String name, RuntimeDataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public RuntimeDataType getType() {
        return type;
    }
}
