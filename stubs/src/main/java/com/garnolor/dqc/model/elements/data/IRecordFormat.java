// Stand-in for the host platform: the columns of records and the access to them by name.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.model.elements.IModelElement;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.IntBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;
import com.garnolor.dqc.model.messages.ModelMessages;

public interface IRecordFormat {

    IRecord createNewRecord();

    ColumnInfo[] getColumns();

    /** @return the column, or null when the format has no column of that name */
    ColumnInfo getColumnByName(String name);

    ModelMessages validate(IModelElement referenceModelElement);

    ISerializer<IRecord> serializer();

    boolean isCompatibleWith(IRecordFormat that);

    IRecordFormat createUnionFormat(IRecordFormat[] otherFmts);

    IOneWayRecordConverter createConverter(IRecordFormat fmtTo);

    boolean equalsFmt(IRecordFormat fmt);

    Binding createBinding(String name, AccessMode mode);

    StringBinding createStringBinding(String name, AccessMode mode);

    IntBinding createIntBinding(String name, AccessMode mode);

    interface IOneWayRecordConverter {
        IRecord convert(IRecord rec);
    }
}
