package com.garnolor.dqd.commons.io.dt;

import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.config.model.DqdModelEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Serializes {@link DqdDtRecord} records for (de)serialization to external storage.
 * <p>
 * NOTE: Only children records are serialized, top-record data is handled 
 * separately.
 *
 */
public class DqdDtSerializer extends DqdDtSerializerBase {

	/**
	 * Create a serializer for top-level entity.
	 * 
	 * @param entity corresponding top entity
	 */
	public DqdDtSerializer(DqdModelEntity entity) {
		super(entity);
	}

	/**
	 * Serializes a single top record.
	 * 
	 * @param record	record to serialize
	 * @param output	output stream
	 */
	public void serialize(DqdDtRecord record, OutputStream output) throws IOException {
		// Top-level values are not written here; the caller must store them separately and pass
		// them back to deserialize.
		serializeChildren(record.getChildren(), output);
	}

	/**
	 * Deserializes a single top record given the top-level data (deserialized separately).
	 * 
	 * @param input	input stream
	 * @param data	data of the top level entity
	 * @return	deserialized record
	 */
	public DqdDtRecord deserialize(InputStream input, Object[] data) throws IOException {
		// The stream must be positioned at the child block, because the top-level data is taken
		// from the argument and not read here.
		DqdDtRecord[][] allChildren = deserializeChildren(input);		

		DqdDtRecord record = new DqdDtRecord(data, allChildren);
		return record;
	}
}
