/*
 * Builds an expression object from a record by reading one value for each column of an object
 * format through matching bindings.
 */
package com.garnolor.dqd.eval.rules;

import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqd.commons.IDqdProcBinding;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.config.rules.DqdObjectFormat;

public class DqdObjectFormatWrapper
{
    private final DqdObjectFormat objectFormat;
    private final int columnsLength;

    public DqdObjectFormatWrapper(DqdObjectFormat objectFormat)
    {
        this.objectFormat = objectFormat;
        this.columnsLength = objectFormat.getColumns().length;
    }

    /**
     * Binding idx supplies the value for column idx. bindings therefore needs at least as many
     * entries as the format had columns at construction.
     */
    public IObject wrap(IDqdProcRecord record, IDqdProcBinding[] bindings)
    {
        Object[] values = new Object[columnsLength];
        for(int idx = 0; idx < columnsLength; idx++)
        {
            values[idx] = bindings[idx].getValue(record);
        }
        return objectFormat.wrapDqdProcRecords(values);
    }
}
