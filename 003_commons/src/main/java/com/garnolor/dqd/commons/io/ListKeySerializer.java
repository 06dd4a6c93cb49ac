/*
 * Writes and reads a ListKey as its elements in sequence, each with the serializer for the
 * matching type. The type collection given at construction fixes both how many fields are on the
 * stream and their order.
 */
package com.garnolor.dqd.commons.io;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListKeySerializer implements ISerializer<ListKey> {
	
	private final ISerializer<Object>[] serializers;
	
	public ListKeySerializer(Collection<RuntimeDataType> types) {
		List<ISerializer<Object>> serList = new ArrayList<ISerializer<Object>>();
		for (RuntimeDataType type : types) {
			// Serializers are looked up once, in the iteration order of the collection, which must
			// match the element order of the keys.
			serList.add(SerializerFactory.getSerializer(type.getTypeClass()));
		}
		this.serializers = serList.toArray(new ISerializer[serList.size()]);
	}

	@Override
	public ListKey deserialize(final InputStream input) throws IOException {
		Object[] ret = new Object[serializers.length];
		for (int i=0; i<serializers.length; i++) {
			ret[i] = serializers[i].deserialize(input);
		}
		return new ListKey(ret);
	}

	@Override
	public void serialize(final ListKey lk, final OutputStream output) throws IOException {
		Object[] data = lk.getKeys();
		// No length prefix is written, so readers must use the same types; a key array shorter
		// than the serializer count throws.
		for (int i=0; i<serializers.length; i++) {
			serializers[i].serialize(data[i], output);
		}
	}

}
