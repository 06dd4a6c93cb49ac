// Stand-in for the host platform: a column read as an integer (numbers are narrowed, text is
// parsed, null stays null).
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IFormatBinding;
import com.garnolor.dqc.model.elements.data.IRecord;

public class IntBinding extends Binding {

    public IntBinding(IFormatBinding binding, AccessMode mode) {
        super(binding);
    }

    public Integer getInteger(IRecord record) {
        Object value = get(record);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.valueOf(value.toString().trim());
    }
}
