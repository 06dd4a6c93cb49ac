/*
 * Describes a fixed, ordered set of typed columns and stores records of that shape as plain object
 * arrays indexed by column position. The constructor stores the column metadata and builds one
 * accessor per column up front. Accessors read and write record slots, converting incoming values
 * to the column's runtime type through CastUtil. Records are inner instances tied to the format
 * that created them, and every accessor refuses objects whose format is not that same instance.
 * Source providers wrap one or several formats under names so expression code can resolve their
 * attributes.
 */
package com.garnolor.dqd.config.rules;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.cast.CastUtil;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSource;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSourceProvider;

import java.text.MessageFormat;
import java.util.function.Function;

/**
 * Format of record attached to DQD rule instance.
 */
public class DqdObjectFormat implements IObjectFormat {

    /**
     * Position in this array is the slot index used by every accessor and record of this format.
     */
    private final ObjectAttributeInfo[] columns;
    /**
     * Built once, one per column at the same index, and reused by wrapDqdProcRecords.
     */
    private final DqdObjectAttributeAccessor[] accessors;

    public DqdObjectFormat(ObjectAttributeInfo[] columns) {
        this.columns = ArrayUtil.cloneArray(columns);

        accessors = new DqdObjectAttributeAccessor[columns.length];
        for (int idx = 0; idx < columns.length; idx++) {
            accessors[idx] = createSimpleBinding(idx);
        }
    }

    public ObjectAttributeInfo[] getColumns() {
        return this.columns;
    }

    /**
     * Linear search by exact, case-sensitive name; returns the first match, or null when no column
     * has that name.
     */
    public ObjectAttributeInfo getColumnByName(String name) {
        for (int i = 0; i < this.columns.length; i++) {
            if (columns[i].getName().equals(name)) {
                return columns[i];
            }
        }
        return null;
    }

    @Override
    public IObjectAttributeAccessor createBinding(String columnName) {
        // Unlike getColumnByName, an unknown name fails here instead of yielding null, so callers
        // get either a binding to an existing column or an exception.
        final int index = this.getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("Column " + columnName + " not found");
        }
        // A fresh accessor is created on each call instead of reusing the prebuilt one; both read
        // and write the same slot.
        return new DqdObjectAttributeAccessor(index, this.columns[index].getType());
    }

    public IObject createNewObject() {
        // All slots start as null.
        return new DqdRecordObject(columns.length);
    }

    /**
     * Builds a record from values given in column order, converting each one through the prebuilt
     * accessor. For three columns, values must hold exactly three elements, and a value whose
     * class has no converter to its column type raises IllegalArgumentException.
     */
    public IObject wrapDqdProcRecords(Object[] values) {
        if (values.length != this.columns.length) {
            throw new IllegalStateException("Incorrect size of dqd processing values: " + values.length);
        }

        IObject obj = new DqdRecordObject(columns.length);

        for (int idx = 0; idx < this.columns.length; idx++) {
            accessors[idx].set(obj, values[idx]);
        }

        return obj;
    }

    public IObjectSourceProvider getDotSourceProvider() {
        // Delegates with a null source name.
        return getDotSourceProvider((String) null);
    }

    /**
     * Creates object source provider for this format.
     *
     * @param name model name where this attribute source is used
     * @return object source provider
     */
    public IObjectSourceProvider getDotSourceProvider(String name) {
        return new SimpleObjectSourceProvider(
                new SimpleObjectSource[] { new SimpleObjectSource(this, name) });
    }

    /**
     * Creates object source provider for several formats.
     *
     * @param formats array of object formats
     * @param names array of names for object sources
     * @return object source provider
     */
    public static IObjectSourceProvider getDotSourceProvider(DqdObjectFormat[] formats, String[] names) {
        // Formats and names are paired by index, so names needs at least as many elements as
        // formats; extra names are ignored.
        SimpleObjectSource[] sources = new SimpleObjectSource[formats.length];
        for (int i = 0; i < formats.length; i++) {
            sources[i] = new SimpleObjectSource(formats[i], names[i]);
        }
        return new SimpleObjectSourceProvider(sources);
    }

    /**
     * Checks the index against the column count, so every accessor returned points at an existing
     * slot.
     */
    public DqdObjectAttributeAccessor createSimpleBinding(int index) {
        if (index < 0 || index >= this.columns.length) {
            throw new IndexOutOfBoundsException("Invalid column index " + index);
        }

        return new DqdObjectAttributeAccessor(index, this.columns[index].getType());
    }

    /**
     * Same search as getColumnByName, but returns the position, or -1 when the name is absent.
     */
    private int getColumnIndex(String name) {
        for (int i = 0; i < this.columns.length; i++) {
            if (columns[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Binds one column slot of records belonging to the enclosing format; as an inner class it
     * compares against that specific format instance, not just the class.
     */
    private class DqdObjectAttributeAccessor implements IObjectAttributeAccessor {
        private final int index;
        private final RuntimeDataType type;

        private DqdObjectAttributeAccessor(int index, RuntimeDataType type) {
            this.index = index;
            this.type = type;
        }

        @Override
        public Object get(IObject obj) {
            // Identity check: a record belonging to another DqdObjectFormat is rejected, even when
            // that format has equal columns.
            if (obj.getRecordFormat() != DqdObjectFormat.this) {
                throw new IllegalStateException("Access object of unknown format");
            }

            return this.index < 0 ? null : ((DqdRecordObject) obj).data[this.index];
        }

        @Override
        public void set(IObject obj, Object value) {
            if (obj.getRecordFormat() != DqdObjectFormat.this) {
                throw new IllegalStateException("Access object of unknown format");
            }

            // Null is stored as is, without conversion; otherwise a converter from the value's
            // class to the column's type class must exist.
            Object convertedValue = null;
            if (value != null) {
                final Function<Object, Object> convertor = CastUtil.getConvertor(value.getClass(), this.type.getTypeClass());
                if (convertor == null) {
                    throw new IllegalArgumentException(MessageFormat.format("Mismatch attribute type, expected {0} but given {1}", this.type, value.getClass()));
                }

                convertedValue = convertor.apply(value);
            }

            if (this.index >= 0) {
                ((DqdRecordObject) obj).data[this.index] = convertedValue;
            }
        }
    }

    /**
     * Record storage for this format: one slot per column, filled through accessors.
     */
    private class DqdRecordObject implements IObject {

        private final Object[] data;

        private DqdRecordObject(int len) {
            this.data = new Object[len];
        }

        @Override
        public IObject createCopy() {
            // Shallow copy: the new record gets its own array but shares the element objects, and
            // it stays bound to the same format.
            final DqdRecordObject copy = new DqdRecordObject(this.data.length);
            System.arraycopy(this.data, 0, copy.data, 0, this.data.length);
            return copy;
        }

        @Override
        public IObjectFormat getRecordFormat() {
            return DqdObjectFormat.this;
        }
    }
}
