/*
 * Turns a fixed-length row of values into one byte stream by running a separate serializer for
 * each column, one after another. The constructor picks one serializer per column from the class
 * of each runtime type, and this fixes both the column count and the column order. serialize
 * writes element i with serializer i. deserialize reads exactly that many values back in the same
 * order, so the writer and the reader must be built from the same type list.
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

public class ArraySerializer implements ISerializer<Object[]>{

	private final ISerializer<Object>[] serializers;
	
	public ArraySerializer(Collection<RuntimeDataType> types) {		
		List<ISerializer<Object>> serList = new ArrayList<ISerializer<Object>>();		
		for (RuntimeDataType type : types) {
			serList.add(SerializerFactory.getSerializer(type.getTypeClass()));
		}
		// A raw array is needed because Java cannot create generic arrays, which makes this
		// conversion unchecked.
		serializers = serList.toArray(new ISerializer[serList.size()]);							
	}
	
	@Override
	public Object[] deserialize(InputStream input) throws IOException {
		Object [] ret = new Object[serializers.length];
	    for (int i = 0; i < serializers.length; i++) {
			ret[i] = serializers[i].deserialize(input);
		}
		return ret;
	}

	@Override
	public void serialize(Object[] data, OutputStream output) throws IOException {
		for (int i = 0; i < serializers.length; i++) {			
			// data must have at least serializers.length elements or indexing fails, and any extra
			// elements are not written.
			serializers[i].serialize(data[i], output);
		}		
	}

}
