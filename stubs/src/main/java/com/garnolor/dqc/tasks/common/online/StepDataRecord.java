// Stand-in for the host platform: a record as a map of column name to value.
package com.garnolor.dqc.tasks.common.online;

import java.util.LinkedHashMap;
import java.util.Map;

public class StepDataRecord {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setValue(String column, Object value) {
        values.put(column, value);
    }

    public Map<String, Object> asMap() {
        return values;
    }
}
