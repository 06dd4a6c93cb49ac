// Stand-in for the host platform: access to one column of records.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IFormatBinding;
import com.garnolor.dqc.model.elements.data.IRecord;

public class Binding {

    private final IFormatBinding binding;

    public Binding(IFormatBinding binding) {
        this.binding = binding;
    }

    public Object get(IRecord record) {
        return binding.get(record);
    }

    public void set(IRecord record, Object value) {
        binding.set(record, value);
    }
}
