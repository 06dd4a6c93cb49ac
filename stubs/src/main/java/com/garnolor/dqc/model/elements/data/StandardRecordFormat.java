// Stand-in for the host platform: a record format built column by column, then locked. Its
// records hold their values in an array in column order.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.model.elements.IModelElement;
import com.garnolor.dqc.model.messages.ModelMessages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandardRecordFormat extends AbstractRecordFormat {

    private final List<ColumnInfo> columns = new ArrayList<>();
    private boolean locked;

    public void addColumn(ColumnInfo column) {
        if (locked) {
            throw new IllegalStateException("Record format is locked");
        }
        columns.add(column);
    }

    public void lock() {
        locked = true;
    }

    @Override
    public IRecord createNewRecord() {
        return new StandardRecord(this, new Object[columns.size()]);
    }

    @Override
    public ColumnInfo[] getColumns() {
        return columns.toArray(new ColumnInfo[0]);
    }

    @Override
    public ColumnInfo getColumnByName(String name) {
        int pos = indexOf(name);
        return pos < 0 ? null : columns.get(pos);
    }

    @Override
    public ModelMessages validate(IModelElement referenceModelElement) {
        return new ModelMessages();
    }

    @Override
    public ISerializer<IRecord> serializer() {
        List<ISerializer<Object>> sers = new ArrayList<>();
        for (ColumnInfo c : columns) {
            sers.add(SerializerFactory.getSerializer(c.getType().toRuntimeType().getTypeClass()));
        }
        return new ISerializer<IRecord>() {
            @Override
            public void serialize(IRecord rec, OutputStream output) throws IOException {
                for (int i = 0; i < sers.size(); i++) {
                    sers.get(i).serialize(rec.internalGet(i), output);
                }
            }

            @Override
            public IRecord deserialize(InputStream input) throws IOException {
                IRecord rec = createNewRecord();
                for (int i = 0; i < sers.size(); i++) {
                    rec.internalSet(i, sers.get(i).deserialize(input));
                }
                return rec;
            }
        };
    }

    @Override
    public boolean isCompatibleWith(IRecordFormat that) {
        for (ColumnInfo c : columns) {
            ColumnInfo other = that.getColumnByName(c.getName());
            if (other == null || other.getType() != c.getType()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public IRecordFormat createUnionFormat(IRecordFormat[] otherFmts) {
        StandardRecordFormat union = new StandardRecordFormat();
        union.columns.addAll(columns);
        for (IRecordFormat fmt : otherFmts) {
            for (ColumnInfo c : fmt.getColumns()) {
                if (union.getColumnByName(c.getName()) == null) {
                    union.columns.add(c);
                }
            }
        }
        union.lock();
        return union;
    }

    @Override
    public IOneWayRecordConverter createConverter(IRecordFormat fmtTo) {
        return rec -> {
            IRecord out = fmtTo.createNewRecord();
            for (ColumnInfo c : fmtTo.getColumns()) {
                if (getColumnByName(c.getName()) != null) {
                    fmtTo.createBinding(c.getName(), AccessMode.WRITE).set(out, createBinding(c.getName(), AccessMode.READ).get(rec));
                }
            }
            return out;
        };
    }

    @Override
    public boolean equalsFmt(IRecordFormat fmt) {
        return fmt.getColumns().length == columns.size() && isCompatibleWith(fmt);
    }

    /** A positional record; plan and Spark records extend it. */
    public static class StandardRecord implements IRecord {
        private final IRecordFormat format;
        protected final Object[] values;
        private long recordId = -1;

        protected StandardRecord(IRecordFormat format, Object[] values) {
            this.format = format;
            this.values = values;
        }

        /** A record of the same kind and format holding the given values. */
        protected StandardRecord newCopy(Object[] copiedValues) {
            return new StandardRecord(format, copiedValues);
        }

        @Override
        public IRecord createCopy() {
            StandardRecord copy = newCopy(values.clone());
            copy.recordId = recordId;
            return copy;
        }

        @Override
        public IRecordFormat getRecordFormat() {
            return format;
        }

        @Override
        public long getRecordMemorySize() {
            return 16 + 8L * values.length;
        }

        @Override
        public Object internalGet(int pos) {
            return values[pos];
        }

        @Override
        public void internalSet(int pos, Object value) {
            values[pos] = value;
        }

        @Override
        public long getRecordId() {
            return recordId;
        }

        @Override
        public void setRecordId(long id) {
            this.recordId = id;
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
