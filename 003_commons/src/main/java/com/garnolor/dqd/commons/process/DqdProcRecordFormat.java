/*
 * Maps an entity's columns, rule instances, aggregations and relationships to fixed array
 * positions, so records can store their values in plain arrays and bindings can reach them by
 * integer index. The constructor builds each array with a lookup map from item to index and then
 * creates a serializer. resolveChildSerializers must run after all formats exist and before child
 * formats or child serializers are used. The serializer writes a record as column values, children
 * per relationship, rule results, aggregation results, valid and invalid rules, joined
 * explanations and score. It reads them back in the same order.
 */
package com.garnolor.dqd.commons.process;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqd.commons.IDqdProcBinding;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.dimensions.GenericDimensionResultConvertor;
import com.garnolor.dqd.commons.dimensions.MainDimensionResultConvertor;
import com.garnolor.dqd.commons.exceptions.DqdProcessingException;
import com.garnolor.dqd.commons.io.ArraySerializer;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.dimensions.DqdGenericDimension;
import com.garnolor.dqd.config.dimensions.DqdMainDimension;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.model.DqdRelationship;
import com.garnolor.dqd.config.rules.IDqdRule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This object contains information about record format during processing.
 * It is not created per record but it is shared between records.
 */
public class DqdProcRecordFormat {

    /**
     * Column name to index into columnNames, columnTypes and record value arrays; indexes follow
     * the iteration order of entity.getColumns().
     */
    private final Map<String,Integer> columnMap = new HashMap<>();
    private final String[] columnNames;
    private final RuntimeDataType[] columnTypes;
    private final int columnCount;

    /**
     * Keyed by the rule instance object, so lookups rely on that type's equals and hashCode.
     */
    private final Map<IDqdRule.IDqdRuleInstance,Integer> ruleInstanceMap = new HashMap<>();
    private final IDqdRule.IDqdRuleInstance[] ruleInstances;
    private final int ruleInstanceCount;

    private final Map<DqdAggregation,Integer> aggregationMap = new HashMap<>();
    private final DqdAggregation[] aggregations;
    private final int aggregationCount;

    private final Map<DqdRelationship,Integer> relationshipMap = new HashMap<>();
    private final DqdRelationship[] relationships;
    private final int relationshipCount;

    /**
     * Created last in the constructor because it reads the other arrays of this format.
     */
    private final DqdProcRecordSerializer serializer;

    /** Array with child formats (allocated and filled separately) */
    private DqdProcRecordFormat[] childFormats;

    /** Map of rule result convertors for each rule. */
    private final Map<String, IDqdRuleResultConvertor> converterMap = new HashMap<>();

    /**
     * Creates new instance based on given entity definition.
     *
     * @param entity entity definition
     * @param aggregationList information about aggregations to use
     */
    public DqdProcRecordFormat(DqdModelEntity entity, List<DqdAggregation> aggregationList) {

        // Extract column information
        int idx = 0;
        columnNames = new String[entity.getColumns().size()];
        columnTypes = new RuntimeDataType[entity.getColumns().size()];
        // A second array with the same types, wrapped by Arrays.asList for the serializer, so the
        // serializer's list is not backed by columnTypes.
        RuntimeDataType[] columnTypeList = new RuntimeDataType[entity.getColumns().size()];
        for (DqdEntityColumn column : entity.getColumns()) {
            columnNames[idx] = column.getName();
            columnTypes[idx] = column.getType();
            columnTypeList[idx] = column.getType();
            // With a duplicate column name the later put wins: both columns keep their array
            // slots, but name lookups reach only the last one.
            columnMap.put(column.getName(), idx++);
        }
        columnCount = idx;

        // Extract rule instance information
        idx = 0;
        ruleInstances = new IDqdRule.IDqdRuleInstance[entity.getAllRuleInstances().size()];
        for (IDqdRule.IDqdRuleInstance ruleInstance : entity.getAllRuleInstances()) {
            ruleInstances[idx] = ruleInstance;
            ruleInstanceMap.put(ruleInstance, idx++);

            // The dimension's class selects the result convertor. Convertors are keyed by the
            // instance code, so two instances sharing a code end up with the later convertor.
            IDqdDimension dimension = ruleInstance.getRule().getDimension();

            if (dimension instanceof DqdGenericDimension) {
                converterMap.put(ruleInstance.getCode(), new GenericDimensionResultConvertor(dimension.getResults()));
            } else if (dimension instanceof DqdMainDimension) {
                converterMap.put(ruleInstance.getCode(), new MainDimensionResultConvertor(ruleInstance));
            } else {
                // Any dimension type other than the two handled ones aborts construction of the
                // whole format.
                throw new UnsupportedOperationException("Unknown dimension type: " + ruleInstance.getRule().getDimension().getName());
            }
        }

        ruleInstanceCount = idx;

        // Extract aggregation information
        idx = 0;
        // Aggregations come from the caller's list, not from the entity.
        aggregations = new DqdAggregation[aggregationList.size()];
        for (DqdAggregation agg : aggregationList) {
            aggregations[idx] = agg;
            aggregationMap.put(agg, idx++);
        }
        aggregationCount = idx;

        // extract relationship information
        idx = 0;
        relationships = new DqdRelationship[entity.getRelationships().size()];
        for (DqdRelationship rel : entity.getRelationships()) {
            relationships[idx] = rel;
            relationshipMap.put(rel, idx++);
        }
        relationshipCount = idx;

        // Passes this before the constructor finishes. The serializer reads the rule, aggregation
        // and relationship arrays through getters, which are already assigned here, so moving this
        // line earlier would hand it nulls.
        serializer = new DqdProcRecordSerializer(Arrays.asList(columnTypeList), this);
    }

    /**
     * Resolves child formats using given information, must be called before usage.
     * @param formats child formats
     */
    public void resolveChildSerializers(Map<DqdModelEntity,DqdProcRecordFormat> formats) {
        // One slot per relationship, in the same order as relationships. The recursive call means
        // that calling this on a root format resolves its whole subtree.
        childFormats = new DqdProcRecordFormat[relationshipCount];
        for (int i=0; i<relationships.length; i++) {
            // If formats has no entry for the child entity, get returns null and the next line
            // throws NullPointerException.
            childFormats[i] = formats.get(relationships[i].getChildEntity());
            childFormats[i].resolveChildSerializers(formats);
        }

        // Must follow the loop, because the serializer takes each child format's serializer from
        // childFormats.
        serializer.resolveChildSerializers(childFormats);
    }

    /** @return format for child entity related through given relationship */
    public DqdProcRecordFormat getChildFormat(DqdRelationship relationship) {
        // An unknown relationship gives a null index and a NullPointerException on unboxing;
        // before resolveChildSerializers, childFormats itself is null.
        return childFormats[relationshipMap.get(relationship)];
    }

    /** @return the type of given column */
    public RuntimeDataType getColumnType(String columnName) {
        // An unknown column name fails the same way, with a NullPointerException when the null
        // index is unboxed.
        return columnTypes[columnMap.get(columnName)];
    }

    /** @return the convertor of rule result */
    public IDqdRuleResultConvertor getResultConvertor(IDqdRule.IDqdRuleInstance rule) {
        // Looks up by instance code, matching how the constructor registered the convertors.
        return converterMap.get(rule.getCode());
    }

    /** @return list of columns in correct order */
    public String[] getColumnNameList() {
        // Returns the internal array itself, so writes by a caller change this format.
        return columnNames;
    }

    /** @return list of rule instances in correct order */
    public IDqdRule.IDqdRuleInstance[] getRuleInstanceList() {
        return ruleInstances;
    }

    /** @return list of aggregations information in correct order */
    public DqdAggregation[] getAggregationList() {
        return aggregations;
    }

    /** @return list of relationships in correct order */
    public DqdRelationship[] getRelationshipList() {
        return relationships;
    }

    /** @return converts map of field values to array */
    public Object[] dataMapToArray(Map<String,Object> dataMap) throws DqdProcessingException {
        // Values are placed in column order. Absent names and null values become null, and map
        // keys that are not columns are ignored.
        Object[] data = new Object[columnCount];
        for (int i=0; i<columnCount; i++) {
            data[i] = dataMap.get(columnNames[i]);
        }

        return data;
    }

    /** @return object which enables access to given column value in record */
    public ColumnBinding createColumnBinding(String columnName) {
        return new ColumnBinding(columnMap.get(columnName));
    }

    /**
     * Resolves a column name to its index once, so each later read is an array access on the
     * record.
     */
    public static class ColumnBinding implements IDqdProcBinding {

        private final int idx;

        public ColumnBinding(int idx) {
            this.idx = idx;
        }

        @Override
        public Object getValue(IDqdProcRecord record) {
            return record.getValue(idx);
        }
    }

    /** @return number of rule instances */
    public int getRuleInstanceCount() {
        return ruleInstanceCount;
    }

    /** @return object which provides access to rule instance value */
    public RuleBinding createRuleBinding(IDqdRule.IDqdRuleInstance ruleInstance) {
        return new RuleBinding(ruleInstanceMap.get(ruleInstance));
    }

    /**
     * Stores an int result in the record slot at the rule instance's index from ruleInstanceMap.
     */
    public static class RuleBinding {
        private final int idx;

        public RuleBinding(int idx) {
            this.idx = idx;
        }

        public void setRuleResult(IDqdProcRecord record, int result) {
            record.setRuleResult(idx, result);
        }

        public int getRuleResult(IDqdProcRecord record) {
            return record.getRuleResult(idx);
        }
    }

    /** @return number of aggregations */
    public int getAggregationCount() {
        return aggregationCount;
    }

    /** @return object which provides access to aggregation result */
    public AggregationBinding createAggregationBinding(DqdAggregation aggregation) {
        return new AggregationBinding(aggregationMap.get(aggregation));
    }

    /**
     * Aggregation results are stored as Boolean in the record slot at the aggregation's index.
     */
    public static class AggregationBinding {
        private final int idx;

        public AggregationBinding(int idx) {
            this.idx = idx;
        }

        public void setAggResult(IDqdProcRecord record, boolean result) {
            record.setAggResult(idx, result);
        }

        public Boolean getAggResult(IDqdProcRecord record) {
            return record.getAggResult(idx);
        }
    }

    /** @return number of relationship */
    public int getRelationshipCount() {
        return relationshipCount;
    }

    /** @return object which provides access to related entities */
    public RelationshipBinding createRelationshipBinding(DqdRelationship relationship) {
        return new RelationshipBinding(relationshipMap.get(relationship));
    }

    /**
     * The child list at this index belongs to the relationship at the same index in relationships.
     */
    public static class RelationshipBinding {
        private final int idx;

        public RelationshipBinding(int idx) {
            this.idx = idx;
        }

        public void setChildren(IDqdProcRecord parentRecord, List<IDqdProcRecord> childRecords) {
            parentRecord.setChildren(idx, childRecords);
        }

        public List<IDqdProcRecord> getChildren(IDqdProcRecord record) {
            return record.getChildren(idx);
        }
    }

    public ISerializer<IDqdProcRecord> getSerializer() {
        return serializer;
    }

    /**
     * The stream carries no field names or counts for columns, rules or aggregations, so reader
     * and writer must use formats built from the same entity and aggregation list.
     */
    private static class DqdProcRecordSerializer implements ISerializer<IDqdProcRecord> {

        private static final ISerializer<Boolean> BOOLEAN_SER = SerializerFactory.getSerializer(Boolean.class);
        private static final ISerializer<Integer> INT_SER = SerializerFactory.getSerializer(Integer.class);
        private static final ISerializer<String> STRING_SER = SerializerFactory.getSerializer(String.class);

        private final ArraySerializer dataSer;
        private final IDqdRule.IDqdRuleInstance[] rulesInstances;
        private final DqdAggregation[] aggregations;
        private final DqdRelationship[] relationships;
        /**
         * Null until resolveChildSerializers runs; entry i serializes children of relationship i.
         */
        private DqdProcRecordSerializer[] serializers;

        public DqdProcRecordSerializer(List<RuntimeDataType> columnTypes, DqdProcRecordFormat format) {
            this.dataSer = new ArraySerializer(columnTypes);
            this.rulesInstances = format.getRuleInstanceList();
            this.aggregations = format.getAggregationList();
            this.relationships = format.getRelationshipList();
        }

        public void resolveChildSerializers(DqdProcRecordFormat[] childFormats) {
            serializers = new DqdProcRecordSerializer[relationships.length];
            for (int i=0; i<relationships.length; i++) {
                // The cast holds because getSerializer of every format returns this class.
                serializers[i] = (DqdProcRecordSerializer) childFormats[i].getSerializer();
            }
        }


        @Override
        public void serialize(IDqdProcRecord record, OutputStream output) throws IOException {
            dataSer.serialize(record.getValues(), output);

            List<List<IDqdProcRecord>> allChildren = record.getAllChildren();

            // idx pairs each child list with the serializer at the same position, which assumes
            // the record's child lists follow the relationships order.
            int idx = 0;
            for (List<IDqdProcRecord> children : allChildren) {
                // A null or empty list is written as count 0. On reading it comes back as an empty
                // list, never null.
                if (children == null || children.size() <= 0) {
                    Serialize.serializeInt(0, output);
                } else {
                    Serialize.serializeInt(children.size(), output);
                    for (IDqdProcRecord child : children) {
                        serializers[idx].serialize(child, output);
                    }
                }

                ++idx;
            }

            int[] ruleResults = record.getRuleResults();
            // Writes exactly one value per rule instance, however long the record's result array
            // is.
            for (int i=0; i<rulesInstances.length; i++) {
                INT_SER.serialize(ruleResults[i], output);
            }

            Boolean[] aggResults = record.getAggResults();
            for (int i=0; i<aggregations.length; i++) {
                BOOLEAN_SER.serialize(aggResults[i], output);
            }

            STRING_SER.serialize(record.getValidRules(), output);
            STRING_SER.serialize(record.getInvalidRules(), output);

            // Joins the non-empty explanations with commas. For ["a","b",""], i=0 gives "a,", i=1
            // gives "a,b,", and i=2 is skipped, so the string is "a,b,". On reading, split drops
            // the trailing empty entry and yields [a, b].
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<record.getExplanations().size(); i++){
                String explanation = record.getExplanations().get(i);
                if (!explanation.isEmpty()){
                    sb.append(record.getExplanations().get(i));
                    if (i<(record.getExplanations().size()-1)){
                        sb.append(",");
                    }
                }
            }
            STRING_SER.serialize(sb.toString(), output);

            // The score is the last field, so the read side must end by reading it too.
            INT_SER.serialize(record.getScore(), output);
        }

        @Override
        public IDqdProcRecord deserialize(InputStream input) throws IOException {
            // Every read here must mirror the write order in serialize exactly; any change to one
            // side has to be made on the other.
            Object[] data = dataSer.deserialize(input);

            List<List<IDqdProcRecord>> allChildren = new ArrayList<>(relationships.length);
            for (int i=0; i<relationships.length; i++) {
                // A count of 0 produces an empty list for that relationship.
                int count = Serialize.deserializeInt(input);

                List<IDqdProcRecord> children = new ArrayList<>(count);
                for (int j=0; j<count; j++) {
                    children.add(serializers[i].deserialize(input));
                }

                allChildren.add(children);
            }

            int[] ruleResults = new int[rulesInstances.length];
            for (int i=0; i<rulesInstances.length; i++) {
                ruleResults[i] = INT_SER.deserialize(input);
            }

            Boolean[] aggResults = new Boolean[aggregations.length];
            for (int i=0; i<aggregations.length; i++) {
                aggResults[i] = BOOLEAN_SER.deserialize(input);
            }

            // Built from the arrays first; the remaining fields are set afterwards in stream
            // order.
            DqdProcRecord record = new DqdProcRecord(data, ruleResults, aggResults, allChildren);

            record.setValidRules(STRING_SER.deserialize(input));
            record.setInvalidRules(STRING_SER.deserialize(input));
            record.setExplanations(parseExplanations(STRING_SER.deserialize(input)));
            record.setScore(INT_SER.deserialize(input));

            return record;
        }

    }

    /**
     * Create list of explanations from their joined string form.
     */
    private static List<String> parseExplanations(String explString) {
        List<String> explanations = new ArrayList<>();
        // Without this check, "".split(",") would yield [""], so a record with no explanations
        // would come back with one empty explanation.
        if (!explString.isEmpty()) {
            Collections.addAll(explanations, explString.split(","));
        }
        return explanations;
    }

}
