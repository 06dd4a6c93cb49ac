// Stand-in for the host platform: a table registered in the layer, its definition and full
// (prefixed) name.
package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.io.jdbc.Table;

public class AtaDbTable {

    private final Table definition;
    private final String fullName;

    AtaDbTable(Table definition, String fullName) {
        this.definition = definition;
        this.fullName = fullName;
    }

    public String getName() {
        return definition.getName();
    }

    public String getFullName() {
        return fullName;
    }

    public Table.Column[] getColumns() {
        return definition.getColumns();
    }

    public Table getDefinition() {
        return definition;
    }
}
