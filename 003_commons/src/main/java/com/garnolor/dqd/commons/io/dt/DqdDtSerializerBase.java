/*
 * Writes and reads the child records of an entity record, one group per relationship, recursing
 * through DqdDtChildSerializer for nested levels. The constructor fixes the relationship order and
 * builds one child serializer per relationship. Each group is written as an int count followed by
 * its records, and read back in that same order.
 */
package com.garnolor.dqd.commons.io.dt;

import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.model.DqdRelationship;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

public class DqdDtSerializerBase {
	protected final DqdRelationship[] relationships;
	protected final DqdDtChildSerializer[] serializers;
	
	/**
	 * Create a serializer for the given entity and its child entities.
	 * 
	 * @param entity corresponding entity
	 */
	public DqdDtSerializerBase(DqdModelEntity entity) {
		Collection<DqdRelationship> rels = entity.getRelationships();
		this.relationships = rels.toArray(new DqdRelationship[rels.size()]);
		
		this.serializers = new DqdDtChildSerializer[rels.size()];
		for (int i=0; i<relationships.length; i++) {
			// A child serializer builds serializers for its own relationships, so the whole
			// subtree is prepared here.
			serializers[i] = new DqdDtChildSerializer(relationships[i].getChildEntity());
		}
	}
	
	protected void serializeChildren(DqdDtRecord[][] allChildren, OutputStream output) throws IOException {
		int idx = 0;
		for (DqdDtRecord[] children : allChildren) {
			// A null or empty group is written as count 0, so it reads back as an empty array
			// rather than null.
			if (children != null && children.length > 0) {
				Serialize.serializeInt(children.length, output);
				for (DqdDtRecord child : children) {
					serializers[idx].serialize(child, output);
				}
			} else {
				Serialize.serializeInt(0, output);
			}
			idx++;
		}
	}

	protected DqdDtRecord[][] deserializeChildren(InputStream input) throws IOException {
		// The number of groups comes from the relationships, not from the stream.
		DqdDtRecord[][] allChildren = new DqdDtRecord[relationships.length][];
		for (int i=0; i<relationships.length; i++) {
			int count = Serialize.deserializeInt(input);
			DqdDtRecord[] children = new DqdDtRecord[count];
			for (int j=0; j<count; j++) {
				children[j] = serializers[i].deserialize(input);
			}
			allChildren[i] = children;
		}
		return allChildren;
	}

}
