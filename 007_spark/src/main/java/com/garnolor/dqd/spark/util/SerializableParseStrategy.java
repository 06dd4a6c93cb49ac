/*
 * Makes a parse strategy usable after serialization by storing only the column type and format
 * parameters and rebuilding the real strategy on first use. Every parse and format call goes
 * through getDelegate.
 */
package com.garnolor.dqd.spark.util;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.io.parse.IParseStrategy;
import com.garnolor.dqc.tasks.common.parse.DataFormatParameters;
import com.garnolor.dqc.tasks.common.parse.DataFormatParametersUtils;

import java.text.ParseException;

public class SerializableParseStrategy implements IParseStrategy {
    /**
     * Transient, so it is null after deserialization and getDelegate rebuilds it from columnType
     * and columnDFP, which are the only state carried across.
     */
    transient IParseStrategy delegate;
    DataTypeEnum columnType;
    DataFormatParameters columnDFP;

    SerializableParseStrategy() { }

    public SerializableParseStrategy(DataTypeEnum columnType, DataFormatParameters columnDFP) {
        this.columnType = columnType;
        this.columnDFP = columnDFP;
    }

    private IParseStrategy getDelegate() {
        if(delegate == null) {
            // Two threads making the first call together can each build a delegate; the last
            // assignment is the one kept for later calls.
            delegate = DataFormatParametersUtils.getParseStrategy(columnType, columnDFP, true);
        }
        return delegate;
    }

    @Override
    public Object parse(String s) {
        return getDelegate().parse(s);
    }

    @Override
    public Object parseWithException(String s) throws ParseException {
        return getDelegate().parseWithException(s);
    }

    @Override
    public String format(Object o) {
        return getDelegate().format(o);
    }
}
