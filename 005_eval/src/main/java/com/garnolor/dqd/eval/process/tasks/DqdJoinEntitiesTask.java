/*
 * Attaches related child records to each record of an entity, following its relationship tree, and
 * runs the multi-entity rules on each record. collectHashes walks the relationships recursively.
 * It hashes each child entity's records by their foreign-key value, and builds a parallel tree of
 * DqdProcEntity nodes and DqdProcRelationship objects. run then streams the central entity's
 * records. For each record, join looks up the parent key in each relationship's hash, recurses
 * into every matched child, stores the list through a relationship binding, and evaluates the
 * node's rules. The node tree owns the hashers, and run disposes it in a finally block.
 */
package com.garnolor.dqd.eval.process.tasks;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqd.commons.IDqdHasher;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.IDqdRecordHolder.IDqdRecordWriter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.io.ListKeySerializer;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat.ColumnBinding;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat.RelationshipBinding;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.model.DqdRelationship;
import com.garnolor.dqd.config.model.DqdRelationship.DqdForeignKey;
import com.garnolor.dqd.eval.factory.IDqdEvalRuntimeFactory;
import com.garnolor.dqd.eval.rules.DqdRecordRulesBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DqdJoinEntitiesTask implements IDqdProcessingTask<IDqdProcessing> {

    private final IDqdEvalRuntimeFactory factory;
    private final DqdModelEntity entity;

    public DqdJoinEntitiesTask(IDqdEvalRuntimeFactory factory, DqdModelEntity entity) {
        this.factory = factory;
        this.entity = entity;
    }

    public String getName() {
        return "JoinAll";
    }

    @Override
    public void run(IDqdProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {
        IDqdProcessingReporter hashProgress = progressReporter.createSubtask("Create hashes");
        hashProgress.taskStarted();
        // All hashes must be built before joining, because join only looks records up. If
        // collectHashes throws, it has already disposed what it built, so run holds nothing to
        // release.
        DqdProcEntity centralEntityNode = collectHashes(processing, holderProvider, entity, hashProgress);
        hashProgress.taskFinished();

        // The finally block releases every hasher in the tree, even if joining or writing throws.
        try {
            IDqdRecordHolder recordHolder = (IDqdRecordHolder) holderProvider.getHolder(entity);
            IDqdRecordWriter writer = recordHolder.createWriter();

            IDqdProcessingReporter joinProgress = progressReporter.createSubtask("Join");
            joinProgress.taskStarted();
            long count = 0;
            long total = recordHolder.getRecordCount();
            // Each parent record is joined completely, including all nested levels and rules,
            // before it is written back to the same holder.
            for (IDqdProcRecord parentRecord : recordHolder.createReader()) {
                join(parentRecord, centralEntityNode);
                writer.addRecord(parentRecord);

                count++;
                if (count % 1000 == 0) {
                    joinProgress.setDetail(MessageFormat.format("{0}/{1}", count, total));
                }
            }
            writer.close();

            joinProgress.setDetail(MessageFormat.format("{0} record(s)", recordHolder.getRecordCount()));
            joinProgress.taskFinished();
        } finally {
            centralEntityNode.dispose();
        }
    }

    /**
     * For each relationship, in order: build the child hash, recurse into the child entity, then
     * wrap the hash in a DqdProcRelationship. procChildren and procRelationships therefore stay
     * index-aligned, which join relies on. An entity without relationships becomes a leaf node
     * with empty arrays.
     */
    private DqdProcEntity collectHashes(IDqdProcessing processing, IDqdHolderProvider holderProvider, DqdModelEntity entity, IDqdProcessingReporter progressReporter) throws DqdException {
        List<DqdProcRelationship> procRelationships = new ArrayList<>();
        List<DqdProcEntity> procChildren = new ArrayList<>();
        IDqdHasher<Object, IDqdProcRecord> hash = null;
        // ok stays false on any exception. The finally block then disposes the child nodes and
        // relationships built so far and a hasher not yet held by a relationship. After a normal
        // return, the DqdProcRelationship objects hold the hashers instead.
        boolean ok = false;
        try {
            for (DqdRelationship rel: entity.getRelationships()) {
                IDqdProcessingReporter hashProgress = progressReporter.createSubtask("Hash(" + rel.getChildEntity().getName() + ")");

                hashProgress.taskStarted();
                final IKeyProvider keyProvider = getKeyProvider(processing, rel);
                IDqdRecordHolder childHolder = (IDqdRecordHolder) holderProvider.getHolder(rel.getChildEntity());
                // A new hasher is made for each relationship, using the key provider's serializer
                // for the child-side key.
                hash = processing.createHasher(rel.getChildEntity(), keyProvider.getSerializer());
                for (IDqdProcRecord record: childHolder.createReader()) {
                    Object key = keyProvider.getChildKey(record);
                    // Child records with a null key are never hashed, so they match no parent.
                    // With a composite key, any null column gives a null key.
                    if (key != null) {
                        hash.addTuple(key, record);
                    }
                }
                // The hash is built after all tuples are added and before any lookup in join.
                hash.buildHash();
                hashProgress.taskFinished();

                // The same reporter is passed down, so hash subtasks of nested entities appear
                // beside those of this entity.
                DqdProcEntity childNode = collectHashes(processing, holderProvider, rel.getChildEntity(), progressReporter);
                procChildren.add(childNode);
                procRelationships.add(new DqdProcRelationship(processing, entity, rel, hash, keyProvider));
                // Ownership of the hasher has passed to the relationship, so it is cleared to keep
                // the finally block from disposing it twice.
                hash = null;
            }
            DqdProcEntity node = new DqdProcEntity(factory, processing, entity, procChildren, procRelationships);
            ok = true;
            return node;
        } finally {
            if (!ok) {
                for (DqdProcEntity node : procChildren) {
                    node.dispose();
                }
                for (DqdProcRelationship procRel : procRelationships) {
                    procRel.dispose();
                }
                if (hash != null) {
                    hash.dispose();
                }
            }
        }
    }

    /**
     * Depth-first: child records are joined, and their rules run, before this record's rules.
     * getChildren()[i] and getProcRelationships()[i] must describe the same relationship. A null
     * parent key yields an empty child list rather than no list.
     */
    public void join(IDqdProcRecord parentRecord, DqdProcEntity parentNode) throws DqdException {
        for (int i = 0; i < parentNode.getChildren().length; i++) {
            DqdProcRelationship procRel = parentNode.getProcRelationships()[i];
            IKeyProvider keyProvider = procRel.getKeyProvider();
            Object key = keyProvider.getParentKey(parentRecord);
            if (key == null) {
                procRel.getRelBinding().setChildren(parentRecord, Collections.emptyList());
            } else {
                // Example: a parent key of 42 matching three child records joins each child
                // against the child node, then stores the list of three on the parent.
                Iterable<IDqdProcRecord> childRecordIterable = procRel.getHash().getAll(key);
                List<IDqdProcRecord> childRecords = new ArrayList<>();
                for (IDqdProcRecord childRecord : childRecordIterable) {
                    childRecords.add(childRecord);
                    join(childRecord, parentNode.getChildren()[i]);
                }
                procRel.getRelBinding().setChildren(parentRecord, childRecords);
            }
        }
        // Rules run only after every relationship list of this record is set, so multi-entity
        // rules see populated children.
        parentNode.runRules(parentRecord);
    }

    private IKeyProvider getKeyProvider(IDqdProcessing processing, final DqdRelationship rel) {
        // One foreign key uses the column value itself as the key. Any other count, including
        // zero, uses a ListKey of all columns.
        if (rel.getForeignKeys().size() == 1) {
            return new SimpleKeyProvider(processing, rel);
        } else {
            return new ListKeyProvider(processing, rel);
        }
    }

    /**
     * For related records, getParentKey and getChildKey must produce matching values.
     * getSerializer serializes the child-side key for the hasher.
     */
    private interface IKeyProvider {
        public Object getParentKey(IDqdProcRecord record);
        public Object getChildKey(IDqdProcRecord record);
        public ISerializer getSerializer();
    }

    private class SimpleKeyProvider implements IKeyProvider {

        private final ColumnBinding parentColumnBinding;
        private final ColumnBinding childColumnBinding;
        private final ISerializer<Object> serializer;

        public SimpleKeyProvider(IDqdProcessing processing, DqdRelationship relationship) {
            // Both columns come from the first, and only, foreign key.
            String parentColumn = relationship.getForeignKeys().iterator().next().getParentColumn();
            String childColumn = relationship.getForeignKeys().iterator().next().getForeignKeyColumn();
            this.parentColumnBinding = processing.getRecordFormat(relationship.getParentEntity()).createColumnBinding(parentColumn);
            this.childColumnBinding = processing.getRecordFormat(relationship.getChildEntity()).createColumnBinding(childColumn);
            // The serializer is chosen from the child column's declared type class.
            this.serializer = SerializerFactory.getSerializer(relationship.getChildEntity().getColumnType(childColumn).getTypeClass());
        }

        @Override
        public Object getParentKey(IDqdProcRecord record) {
            return parentColumnBinding.getValue(record);
        }

        @Override
        public Object getChildKey(IDqdProcRecord record) {
            return childColumnBinding.getValue(record);
        }

        @Override
        public ISerializer getSerializer() {
            return serializer;
        }
    }

    private class ListKeyProvider implements IKeyProvider {

        private final ColumnBinding[] parentColumnBindings;
        private final ColumnBinding[] childColumnBindings;
        private final ListKeySerializer serializer;

        public ListKeyProvider(IDqdProcessing processing, DqdRelationship relationship) {
            List<RuntimeDataType> types = new ArrayList<>();
            // Both arrays are sized by the foreign-key count. Index i pairs a parent column with
            // its foreign-key column, in list order.
            this.parentColumnBindings = new ColumnBinding[relationship.getForeignKeys().size()];
            this.childColumnBindings = new ColumnBinding[relationship.getForeignKeys().size()];
            DqdProcRecordFormat parentFormat = processing.getRecordFormat(relationship.getParentEntity());
            DqdProcRecordFormat childFormat = processing.getRecordFormat(relationship.getChildEntity());
            for (int i = 0; i < relationship.getForeignKeys().size(); i++) {
              DqdForeignKey fk = relationship.getForeignKeys().get(i);
              parentColumnBindings[i] = parentFormat.createColumnBinding(fk.getParentColumn());
              childColumnBindings[i] = childFormat.createColumnBinding(fk.getForeignKeyColumn());
              // Key types come from the child-side columns and are kept in the same order as the
              // bindings.
              types.add(relationship.getChildEntity().getColumnType(fk.getForeignKeyColumn()));
            }
            this.serializer = new ListKeySerializer(types);
        }

        @Override
        public Object getParentKey(IDqdProcRecord record) {
            // Returns null as soon as any column is null, so a partly filled composite key never
            // reaches the hash lookup.
            Object[] keys = new Object[parentColumnBindings.length];
            for (int i = 0; i < parentColumnBindings.length; i++) {
                keys[i] = parentColumnBindings[i].getValue(record);
                if (keys[i] == null) {
                    return null;
                }
            }
            return new ListKey(keys);
        }

        @Override
        public Object getChildKey(IDqdProcRecord record) {
            // Same rule as the parent side: a child with any null key column is skipped when
            // hashing.
            Object[] keys = new Object[childColumnBindings.length];
            for (int i = 0; i < childColumnBindings.length; i++) {
                keys[i] = childColumnBindings[i].getValue(record);
                if (keys[i] == null) {
                    return null;
                }
            }
            return new ListKey(keys);
        }

        @Override
        public ISerializer getSerializer() {
            return (ISerializer) serializer;
        }
    }

    /**
     * Node of the relationship tree. Its children and relationship arrays are index-aligned, and
     * its rules bundle holds the entity's multi-entity rule instances bound to that entity's
     * record format.
     */
    private static class DqdProcEntity {

        private final DqdProcEntity[] children;
        private final DqdProcRelationship[] childrenProcRels;
        private final DqdRecordRulesBundle rulesBundle;

        public DqdProcEntity(IDqdEvalRuntimeFactory factory, IDqdProcessing processing, DqdModelEntity entity, List<DqdProcEntity> childrenHolders, List<DqdProcRelationship> childrenProcRels) throws DqdException {
            this.children = childrenHolders.toArray(new DqdProcEntity[childrenHolders.size()]);
            this.childrenProcRels = childrenProcRels.toArray(new DqdProcRelationship[childrenProcRels.size()]);
            this.rulesBundle = new DqdRecordRulesBundle(factory, entity.getMultiEntityRuleInstances(), processing.getRecordFormat(entity));
        }

        public void runRules(IDqdProcRecord rec) throws DqdException{
            rulesBundle.evaluate(rec);
        }

        public DqdProcEntity[] getChildren() {
            return children;
        }

        public DqdProcRelationship [] getProcRelationships() {
            return childrenProcRels;
        }

        /**
         * Children are disposed before this node's relationships. Each failure is printed and
         * swallowed, so the remaining hashers are still disposed.
         */
        public void dispose() {
            for (DqdProcEntity child: children) {
                try {
                    child.dispose();
                } catch (Throwable t) {
                    System.err.println("Error while disposing " + getClass() + ":" + t.getMessage());
                }
            }
            for (DqdProcRelationship procRel: childrenProcRels) {
                try {
                    procRel.dispose();
                } catch (Throwable t) {
                    System.err.println("Error while disposing " + getClass() + ":" + t.getMessage());
                }
            }
        }
    }

    /**
     * Owns the hasher for one relationship. The binding is created on the parent entity's format,
     * because the child list is stored on parent records.
     */
    private static class DqdProcRelationship {

        private final DqdRelationship rel;
        private final IDqdHasher<Object, IDqdProcRecord> hash;
        private final IKeyProvider keyProvider;
        private final RelationshipBinding relBinding;

        public DqdProcRelationship(IDqdProcessing processing, DqdModelEntity entity, DqdRelationship rel, IDqdHasher<Object, IDqdProcRecord> hash, IKeyProvider keyProvider) {
            this.rel = rel;
            this.hash = hash;
            this.keyProvider = keyProvider;
            this.relBinding = processing.getRecordFormat(entity).createRelationshipBinding(rel);
        }

        public IDqdHasher<Object, IDqdProcRecord> getHash() {
            return hash;
        }

        public IKeyProvider getKeyProvider() {
            return keyProvider;
        }

        public RelationshipBinding getRelBinding() {
            return relBinding;
        }

        /**
         * Only the hasher holds resources here; the key provider and binding need no disposal.
         */
        public void dispose() throws DqdException {
            hash.dispose();
        }

        @Override
        public String toString() {
            return "ProcRel(" + rel.toString() + ")";
        }
    }
}
