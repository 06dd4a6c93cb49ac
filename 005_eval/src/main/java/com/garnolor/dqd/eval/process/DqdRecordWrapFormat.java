/*
 * Record format for DqdProcRecordWrap records, with no columns of its own. Its serializer unwraps
 * a record and delegates to the inner IDqdProcRecord serializer, then rewraps with this format on
 * reading. Copying a wrap is therefore a round trip through bytes. The format counts as compatible
 * with, and equal to, only the same instance, and a union just returns it.
 */
package com.garnolor.dqd.eval.process;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.model.elements.IModelElement;
import com.garnolor.dqc.model.elements.data.AbstractRecordFormat;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqd.commons.IDqdProcRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DqdRecordWrapFormat extends AbstractRecordFormat {
    private final DqdRecordWrapSerializer serializer;

    public DqdRecordWrapFormat(ISerializer<IDqdProcRecord> innerSerializer) {
        // The serializer keeps a reference to this format so that deserialized wraps point back
        // here.
        this.serializer = new DqdRecordWrapSerializer(innerSerializer, this);
    }

    @Override
    public IRecord createNewRecord() {
        // Returns a record from a fresh StandardRecordFormat, locked first, rather than a
        // DqdProcRecordWrap.
        StandardRecordFormat srf = new StandardRecordFormat();
        srf.lock();
        return srf.createNewRecord();
    }

    public IRecord createNewRecord(IRecord rec) {
        // Only wraps are copied. Any other record type gets a new record from createNewRecord()
        // instead.
        if (rec instanceof DqdProcRecordWrap) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Writing to memory and reading back produces a new wrap whose inner record comes
                // from the bytes, not the same inner object.
                this.serializer.serialize(rec, baos);
                return this.serializer.deserialize(new ByteArrayInputStream(baos.toByteArray()));
            } catch (IOException e) {
                // The method cannot declare IOException, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        return createNewRecord();
    }

    @Override
    public ColumnInfo[] getColumns() {
        // With no columns, getColumnByName below always returns null.
        return new ColumnInfo[0];
    }

    @Override
    public ColumnInfo getColumnByName(String name) {
        return null;
    }

    @Override
    public ModelMessages validate(IModelElement referenceModelElement) {
        return new ModelMessages();
    }

    @Override
    public ISerializer<IRecord> serializer() {
        return this.serializer;
    }

    @Override
    public boolean isCompatibleWith(IRecordFormat that) {
        return that == this;
    }

    @Override
    public IRecordFormat createUnionFormat(IRecordFormat[] otherFmts) {
        return this;
    }

    @Override
    public IRecordFormat.IOneWayRecordConverter createConverter(IRecordFormat fmtTo) {
        return new IRecordFormat.IOneWayRecordConverter() {
            @Override
            public IRecord convert(IRecord rec) {
                // The converter ignores the input record and returns a new record of the target
                // format.
                return fmtTo.createNewRecord();
            }
        };
    }

    @Override
    public boolean equalsFmt(IRecordFormat fmt) {
        return fmt == this;
    }

    private static class DqdRecordWrapSerializer implements ISerializer<IRecord> {
        private ISerializer<IDqdProcRecord> innerSerializer;

        private DqdRecordWrapFormat format;

        public DqdRecordWrapSerializer(ISerializer<IDqdProcRecord> innerSerializer, DqdRecordWrapFormat format) {
            this.innerSerializer = innerSerializer;
            this.format = format;
        }

        @Override
        public void serialize(IRecord object, OutputStream output) throws IOException {
            // Any record that is not a DqdProcRecordWrap makes this cast throw ClassCastException.
            DqdProcRecordWrap record = (DqdProcRecordWrap) object;
            this.innerSerializer.serialize(record.unwrap(), output);
        }

        @Override
        public DqdProcRecordWrap deserialize(InputStream input) throws IOException {
            IDqdProcRecord inner = innerSerializer.deserialize(input);
            // Rewrapped with the owning format so that copies report the same format.
            return DqdProcRecordWrap.wrap(inner, this.format);
        }
    }
}
