package com.garnolor.dqd.commons.io.dt;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.commons.io.ArraySerializer;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdModelEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *	Used by {@link DqdDtSerializer} to serialize child entities. 
 *
 */
public class DqdDtChildSerializer extends DqdDtSerializerBase {

	/**
	 * Encodes the child's column values in the order of entity.getColumns().
	 */
	private final ArraySerializer dataSer;
	
	/**
	 * @param entity	corresponding child entity
	 */
	public DqdDtChildSerializer(DqdModelEntity entity) {
		// The base constructor builds a child serializer for each relationship of this entity, so
		// construction recurses down the whole entity tree.
		super(entity);
		
		List<RuntimeDataType> columnTypes = new ArrayList<RuntimeDataType>();
		for (DqdEntityColumn column : entity.getColumns()) {
			columnTypes.add(column.getType());
		}
		this.dataSer = new ArraySerializer(columnTypes);
	}

	/**
	 * Serializes a single child record {@link DqdDtRecord}.
	 * 
	 * @param record	record to serialize
	 * @param output	output stream
	 */
	public void serialize(DqdDtRecord record, OutputStream output) throws IOException {
		// Column values come first, then the child groups; deserialize reads them back in exactly
		// this order.
		dataSer.serialize(record.getValues(), output);
		serializeChildren(record.getChildren(), output);
	}

	/**
	 * Deserializes a single child record {@link DqdDtRecord}.
	 * 
	 * @param input	input stream
	 * @return	deserialized record
	 */
	public DqdDtRecord deserialize(InputStream input) throws IOException {
		// The read order must mirror serialize: the values array first, then one count-prefixed
		// group per relationship.
		Object[] data = dataSer.deserialize(input);
		DqdDtRecord[][] allChildren = deserializeChildren(input);		

		DqdDtRecord record = new DqdDtRecord(data, allChildren);
		return record;
	}

}
