// Stand-in for the host platform: a column read as text (null stays null).
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IFormatBinding;
import com.garnolor.dqc.model.elements.data.IRecord;

public class StringBinding extends Binding {

    public StringBinding(IFormatBinding binding, AccessMode mode) {
        super(binding);
    }

    public String getString(IRecord record) {
        Object value = get(record);
        return value == null ? null : value.toString();
    }
}
