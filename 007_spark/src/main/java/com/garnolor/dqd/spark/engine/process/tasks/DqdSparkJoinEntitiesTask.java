/*
 * Joins every entity reachable from the central entity into the central entity's records, so later
 * tasks see one dataset with the child records nested inside their parents. The constructor walks
 * the relationship graph once, depth first, and keeps one step for each entity that has
 * relationships. Each step holds a key provider and a binding per relationship, plus the entity's
 * multi-entity rules bundle. join then replays these steps in reverse, so children are joined
 * before their parents. Each relationship is a cogroup of the parent key against the child foreign
 * key, and the matched children are written into each parent record through the binding.
 */
package com.garnolor.dqd.spark.engine.process.tasks;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.tasks.common.spark.CacheLevel;
import com.garnolor.dqc.tasks.common.spark.IPair;
import com.garnolor.dqc.tasks.common.spark.IPairRdd;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.IRddFunction2;
import com.garnolor.dqc.tasks.common.spark.IRddPairFunction;
import com.garnolor.dqc.tasks.common.spark.Pair;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.io.ListKeySerializer;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.model.DqdRelationship;
import com.garnolor.dqd.eval.factory.IDqdEvalRuntimeFactory;
import com.garnolor.dqd.eval.rules.DqdRecordRulesBundle;
import com.garnolor.dqd.spark.engine.process.DqdRddHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The proc task which joins all related entities into central constructing a dataset for following processing.
 */
public class DqdSparkJoinEntitiesTask implements IDqdProcessingTask<IDqdProcessing> {
	
	/**
	 * Root of the join; the constructor rejects any entity that is not marked central.
	 */
	private final DqdModelEntity centralEntity;
	/**
	 * Record format per entity; it must hold an entry for every entity reachable from the central
	 * one, because buildJoinOrder and both key providers look formats up by entity.
	 */
	private final Map<DqdModelEntity, DqdProcRecordFormat> formats;
	/**
	 * Steps in discovery order: a parent always comes before the children it pushed, and entities
	 * without relationships are left out.
	 */
	private final DqdSparkProcEntity[] procEntityQueue;
	
	public DqdSparkJoinEntitiesTask(IDqdEvalRuntimeFactory factory, DqdModelEntity centralEntity, Map<DqdModelEntity, DqdProcRecordFormat> formats) throws DqdException {
		this.centralEntity = centralEntity;
		this.formats = formats;
		if (!this.centralEntity.isCentralEntity()) {
			throw new DqdException("Join must be done on central entity. Current entity: " + centralEntity.getName());
		}
		// Building the steps here means a DqdConfigException from creating the rules bundles is
		// thrown by the constructor, before any RDD work starts.
		this.procEntityQueue = buildJoinOrder(factory);
	}

	public String getName() {
		return "JoinAll";
	}

	@Override
	public void run(IDqdProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {

		// The join is reported as a "Join" subtask of the given reporter; the processing argument
		// is not used.
		IDqdProcessingReporter joinProgress = progressReporter.createSubtask("Join");
		joinProgress.taskStarted();
		join(holderProvider);
		joinProgress.taskFinished();

	}
	
	/**
	 * Depth-first walk that uses the deque as a stack, since removeLast pops the most recently
	 * pushed child. Example: central C has children A and B, and A has child D. The walk pops C,
	 * B, A, D and returns [C, A] when B and D have no relationships of their own.
	 */
	private DqdSparkProcEntity[] buildJoinOrder(IDqdEvalRuntimeFactory factory) throws DqdConfigException {
		Collection<DqdSparkProcEntity> out = new ArrayList<>();
		
		// Do the flood fill from central
		Deque<DqdModelEntity> entityStack = new ArrayDeque<>();
		entityStack.addLast(centralEntity);
		while (!entityStack.isEmpty()) {
			DqdModelEntity entity = entityStack.removeLast();
			DqdProcRecordFormat recordFormat = this.formats.get(entity);
			
			List<DqdSparkProcRelationship> procRelationships = new ArrayList<>();
			// One entry per relationship, in the entity's relationship order; the child is pushed
			// so its own relationships are visited later.
			for (DqdRelationship rel : entity.getRelationships()) {
				IKeyProvider keyProvider = getKeyProvider(rel);
				DqdProcRecordFormat.RelationshipBinding relBinding = recordFormat.createRelationshipBinding(rel);
				procRelationships.add(new DqdSparkProcRelationship(rel, relBinding, keyProvider));
				entityStack.addLast(rel.getChildEntity());
			}
			
			// Entities with no relationships need no join step, so they are omitted and this task
			// builds no rules bundle for them.
			if (!procRelationships.isEmpty()) {
				out.add(new DqdSparkProcEntity(factory, entity, recordFormat, procRelationships));
			}
		}
		
		return out.toArray(new DqdSparkProcEntity[out.size()]);
	}
	
	/**
	 * Walks the steps from last to first. Because a child always follows its parent in
	 * procEntityQueue, each child's holder already contains its own joined descendants by the time
	 * its parent reads it. With [C, A] from the example, A is first joined with D, then C is
	 * joined with that A and with B.
	 */
	@SuppressWarnings("DataFlowIssue")
	public void join(IDqdHolderProvider holderProvider) throws DqdException {
		
		int pos = this.procEntityQueue.length;
		while (pos > 0) {
			DqdSparkProcEntity procEntity = this.procEntityQueue[--pos];
			DqdModelEntity entity = procEntity.getEntity();
			
			// The entity's holder is updated only after all its relationships are joined, so a
			// later step that reads this entity as a child sees the joined version.
			DqdRddHolder joinedEntitiesHolder = (DqdRddHolder)holderProvider.getHolder(entity);
			IRdd<IDqdProcRecord> joinedEntitiesRdd = joinedEntitiesHolder.getRdd();
			
			for (DqdSparkProcRelationship procRel : procEntity.getProcRelationships()) {
				// Each relationship joins onto the result of the previous one, so children from
				// every relationship accumulate on the same parent records.
				IRdd<IDqdProcRecord> parentEntityRdd = joinedEntitiesRdd;
				
				DqdRddHolder childEntityHolder = (DqdRddHolder)holderProvider.getHolder(procRel.getChildEntity());
				IRdd<IDqdProcRecord> childEntityRdd = childEntityHolder.getRdd();
				IKeyProvider keyProvider = procRel.getKeyProvider();
				DqdProcRecordFormat.RelationshipBinding relBinding = procRel.getRelBinding();

				// Both sides are keyed by the same provider: parent records by the referenced
				// parent columns and child records by the foreign-key columns, so matching depends
				// on equal key objects.
				IPairRdd<Object, IDqdProcRecord> parentKeyEntityRdd = parentEntityRdd.mapToPair(new ParentKeyMapper(keyProvider));
				IPairRdd<Object, IDqdProcRecord> childKeyEntityRdd = childEntityRdd.mapToPair(new ChildKeyMapper(keyProvider));
				
				// cogroup yields, for each key, all parents and all children that share it; the
				// flat mapper then keeps only keys that have at least one parent.
				joinedEntitiesRdd = parentKeyEntityRdd
						.cogroup(childKeyEntityRdd)
						.flatMap(new GroupToCentralRecordFlatMapper(relBinding));

			}
			
			// Multi-entity rules run once per record, after every relationship of this entity has
			// been attached.
			joinedEntitiesRdd = joinedEntitiesRdd.map(new DqdRunRulesFunction(procEntity.getRulesBundle()));

			joinedEntitiesHolder.setRdd(joinedEntitiesRdd);

		}
		
		// Cache the centralEntity, at the level the counts task asks for (Spark refuses to change it)
		DqdRddHolder ceHolder = (DqdRddHolder) holderProvider.getHolder(centralEntity);
		ceHolder.getRdd()
				.cache(CacheLevel.MEMORY_AND_DISK);
		
	}
	
	/**
	 * A single foreign-key column is keyed by its raw value; any other count of columns is
	 * combined into a ListKey in foreign-key order.
	 */
	private IKeyProvider getKeyProvider(DqdRelationship rel) {
		if (rel.getForeignKeys().size() == 1) {
			return new SimpleKeyProvider(this.formats, rel);
		}
		return new ListKeyProvider(this.formats, rel);
	}
	
	/**
	 * Pairs each parent record with its key, leaving the record itself unchanged.
	 */
	private static class ParentKeyMapper implements IRddPairFunction<IDqdProcRecord, Object, IDqdProcRecord> {
		private static final long serialVersionUID = -2998231326174601981L;

		private final IKeyProvider keyProvider;
		
		public ParentKeyMapper(IKeyProvider keyProvider) {
			this.keyProvider = keyProvider;
		}

		@Override
		public IPair<Object, IDqdProcRecord> call(IDqdProcRecord record) throws Exception {
			return new Pair<>(this.keyProvider.getParentKey(record), record);
		}
	}
	
	/**
	 * Counterpart of ParentKeyMapper: pairs each child record with its foreign-key value.
	 */
	private static class ChildKeyMapper implements IRddPairFunction<IDqdProcRecord, Object, IDqdProcRecord> {
		private static final long serialVersionUID = 7282158827421747680L;

		private final IKeyProvider keyProvider;

		public ChildKeyMapper(IKeyProvider keyProvider) {
			this.keyProvider = keyProvider;
		}

		@Override
		public IPair<Object, IDqdProcRecord> call(IDqdProcRecord record) throws Exception {
			return new Pair<>(this.keyProvider.getChildKey(record), record);
		}
	}
	
	/**
	 * Attaches all children of one key to every parent with that key. Example: key K with parents
	 * P1 and P2 and children X, Y, Z yields P1 and P2, each holding X, Y and Z. A key K that has
	 * parents but no children yields those parents with an empty list.
	 */
	private static class GroupToCentralRecordFlatMapper implements IRddFunction2<Object, IPair<Iterable<IDqdProcRecord>, Iterable<IDqdProcRecord>>, Iterator<IDqdProcRecord>> {
		private static final long serialVersionUID = -4568170160249762952L;
		
		private final DqdProcRecordFormat.RelationshipBinding relBinding;
		
		public GroupToCentralRecordFlatMapper(DqdProcRecordFormat.RelationshipBinding relBinding) {
			this.relBinding = relBinding;
		}

		@Override
		public Iterator<IDqdProcRecord> call(Object key, IPair<Iterable<IDqdProcRecord>, Iterable<IDqdProcRecord>> groups) {
			Iterable<IDqdProcRecord> parentsIter = groups._1();
			Iterable<IDqdProcRecord> childrenIter = groups._2();
			
			Iterator<IDqdProcRecord> parentsIterator = parentsIter.iterator();
			// Keys present only on the child side have no parent to attach to, so those child
			// records are dropped from the result.
			if (!parentsIterator.hasNext()) {
				return Collections.emptyIterator();
			}

			// Children are collected once, and the same list instance is handed to every parent of
			// this key.
			List<IDqdProcRecord> children = new ArrayList<>();
			childrenIter.forEach(child -> {
				children.add(child);
			});

			List<IDqdProcRecord> parents = new ArrayList<>();
			
			parentsIterator.forEachRemaining(parent -> {
				relBinding.setChildren(parent, children);
				
				parents.add(parent);
			});
			
			return parents.iterator();
		}
	}
	
	/**
	 * One join step: an entity, its relationships to its children, and the multi-entity rules run
	 * after those children are attached.
	 */
	private static class DqdSparkProcEntity {
		private final DqdModelEntity entity;
		private final DqdSparkProcRelationship[] childrenProcRels;
		private final DqdRecordRulesBundle rulesBundle;
		
		public DqdSparkProcEntity(IDqdEvalRuntimeFactory factory, DqdModelEntity entity, DqdProcRecordFormat recordFormat, List<DqdSparkProcRelationship> childrenProcRels) throws DqdConfigException {
			this.entity = entity;
			this.childrenProcRels = childrenProcRels.toArray(new DqdSparkProcRelationship[childrenProcRels.size()]);
			// Only the entity's multi-entity rule instances are bundled here, and they are
			// evaluated against the entity's own record format.
			this.rulesBundle = new DqdRecordRulesBundle(factory, entity.getMultiEntityRuleInstances(), recordFormat);
		}
		
		public DqdRecordRulesBundle getRulesBundle() {
			return rulesBundle;
		}
		
		public DqdSparkProcRelationship[] getProcRelationships() {
			return childrenProcRels;
		}
		
		public DqdModelEntity getEntity() {
			return this.entity;
		}
	}
	
	/**
	 * Per-relationship join data, fixed at construction: how to key both sides and where to store
	 * the children in the parent record.
	 */
	private static class DqdSparkProcRelationship {
		private final DqdRelationship rel;
		private final IKeyProvider keyProvider;
		private final DqdProcRecordFormat.RelationshipBinding relBinding;
		
		public DqdSparkProcRelationship(DqdRelationship rel, DqdProcRecordFormat.RelationshipBinding relationshipBinding, IKeyProvider keyProvider) {
			this.rel = rel;
			this.relBinding = relationshipBinding;
			this.keyProvider = keyProvider;
		}
		
		public IKeyProvider getKeyProvider() {
			return this.keyProvider;
		}
		
		public DqdProcRecordFormat.RelationshipBinding getRelBinding() {
			return this.relBinding;
		}
		
		public DqdModelEntity getChildEntity() {
			return this.rel.getChildEntity();
		}
		
		@Override
		public String toString() {
			return "Proc(" + this.rel.toString() + ")";
		}
	}
	
	/**
	 * Extracts join keys; getParentKey and getChildKey must return equal objects for a parent and
	 * child that belong together.
	 */
	private interface IKeyProvider {
		Object getParentKey(IDqdProcRecord record);
		Object getChildKey(IDqdProcRecord record);
		
		ISerializer getSerializer();
	}
	
	/**
	 * Key provider for a relationship with exactly one foreign key; the key is the column value
	 * itself.
	 */
	private static class SimpleKeyProvider implements IKeyProvider {
		private final DqdProcRecordFormat.ColumnBinding parentColumnBinding;
		private final DqdProcRecordFormat.ColumnBinding childColumnBinding;
		
		private final ISerializer<Object> serializer;
		
		public SimpleKeyProvider(Map<DqdModelEntity, DqdProcRecordFormat> formats, DqdRelationship relationship) {
			// Only the first foreign key is read, which getKeyProvider guarantees is the only one.
			String parentColumn = relationship.getForeignKeys().iterator().next().getParentColumn();
			String childColumn = relationship.getForeignKeys().iterator().next().getForeignKeyColumn();
			this.parentColumnBinding = formats.get(relationship.getParentEntity()).createColumnBinding(parentColumn);
			this.childColumnBinding = formats.get(relationship.getChildEntity()).createColumnBinding(childColumn);
			// The serializer is chosen from the Java type of the child's foreign-key column.
			this.serializer = SerializerFactory.getSerializer(relationship.getChildEntity().getColumnType(childColumn).getTypeClass());
		}

		@Override
		public Object getParentKey(IDqdProcRecord record) {
			return this.parentColumnBinding.getValue(record);
		}

		@Override
		public Object getChildKey(IDqdProcRecord record) {
			return this.childColumnBinding.getValue(record);
		}

		@Override
		public ISerializer getSerializer() {
			return serializer;
		}
	}

	/**
	 * Key provider for composite foreign keys, where position i of both binding arrays comes from
	 * foreign key i. Example: foreign keys order_id→id and line→line_no give the parent key
	 * ListKey[id, line_no] and the child key ListKey[order_id, line].
	 */
	private static class ListKeyProvider implements IKeyProvider {
		private final DqdProcRecordFormat.ColumnBinding[] parentColumnBindings;
		private final DqdProcRecordFormat.ColumnBinding[] childColumnBindings;
		
		private final ListKeySerializer serializer;
		
		public ListKeyProvider(Map<DqdModelEntity, DqdProcRecordFormat> formats, DqdRelationship relationship) {
			List<RuntimeDataType> types = new ArrayList<>();
			this.parentColumnBindings = new DqdProcRecordFormat.ColumnBinding[relationship.getForeignKeys().size()];
			this.childColumnBindings = new DqdProcRecordFormat.ColumnBinding[relationship.getForeignKeys().size()];
			DqdProcRecordFormat parentFormat = formats.get(relationship.getParentEntity());
			DqdProcRecordFormat childFormat = formats.get(relationship.getChildEntity());
			// Types are taken from the child's foreign-key columns in the same order as the
			// bindings, so the serializer follows the key layout.
			for (int i = 0; i < relationship.getForeignKeys().size(); i++) {
				DqdRelationship.DqdForeignKey fk = relationship.getForeignKeys().get(i);
				this.parentColumnBindings[i] = parentFormat.createColumnBinding(fk.getParentColumn());
				this.childColumnBindings[i] = childFormat.createColumnBinding(fk.getForeignKeyColumn());
				types.add(relationship.getChildEntity().getColumnType(fk.getForeignKeyColumn()));
			}
			this.serializer = new ListKeySerializer(types);
		}

		@Override
		public Object getParentKey(IDqdProcRecord record) {
			Object[] keys = new Object[this.parentColumnBindings.length];
			for (int i = 0; i < this.parentColumnBindings.length; i++) {
				keys[i] = this.parentColumnBindings[i].getValue(record);
			}
			// A new array is built for each record and wrapped in a ListKey, whose equality
			// decides which parents and children meet in the cogroup.
			return new ListKey(keys);
		}

		@Override
		public Object getChildKey(IDqdProcRecord record) {
			Object[] keys = new Object[this.childColumnBindings.length];
			for (int i = 0; i < this.childColumnBindings.length; i++) {
				keys[i] = this.childColumnBindings[i].getValue(record);
			}
			return new ListKey(keys);
		}

		@Override
		public ISerializer getSerializer() {
			return (ISerializer) this.serializer;
		}
	}
}
