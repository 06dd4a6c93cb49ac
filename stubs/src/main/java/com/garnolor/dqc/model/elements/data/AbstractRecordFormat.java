// Stand-in for the host platform: base of record formats; a binding reads and writes the
// record position of the named column.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.IntBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;

public abstract class AbstractRecordFormat implements IRecordFormat {

    @Override
    public Binding createBinding(String name, AccessMode mode) {
        return new Binding(positionBinding(name));
    }

    @Override
    public StringBinding createStringBinding(String name, AccessMode mode) {
        return new StringBinding(positionBinding(name), mode);
    }

    @Override
    public IntBinding createIntBinding(String name, AccessMode mode) {
        return new IntBinding(positionBinding(name), mode);
    }

    protected int indexOf(String name) {
        ColumnInfo[] columns = getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private IFormatBinding positionBinding(String name) {
        int pos = indexOf(name);
        if (pos < 0) {
            throw new IllegalArgumentException("Unknown column '" + name + "'");
        }
        return new IFormatBinding() {
            @Override
            public Object get(IRecord record) {
                return record.internalGet(pos);
            }

            @Override
            public void set(IRecord record, Object value) {
                record.internalSet(pos, value);
            }
        };
    }
}
