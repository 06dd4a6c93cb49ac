/*
 * Shared base for rule instances: it copies the code and name from the instance bean, builds a
 * DqdRuleInstanceMapping, and checks that an entity's columns line up with a rule's declared input
 * columns. The second validateMapping variant also accepts other rule instances' results as
 * inputs. A subclass constructor calls one validateMapping overload after super, as
 * ExpressionRuleInstance does. Each mapped source is added to columnMapping while it is checked,
 * and columnMapping.validate runs last over everything added. The ID can be set once, cleared,
 * then set again.
 */
package com.garnolor.dqd.config.rules.model;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.cast.CastUtil;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.beans.DqdMultiEntityRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBeanBase;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.DqdRuleInstanceMapping;
import com.garnolor.dqd.config.rules.IDqdRule;

import java.util.HashMap;
import java.util.Map;

/**
 * A base class which implements some common functionalities for rule instances.
 */
public abstract class DqdRuleInstanceBase implements IDqdRule.IDqdRuleInstance {

    /**
     * Parent context; each validateMapping call nests its checks under a "columnMapping" child of
     * it.
     */
    protected final IDqdConfigValidationContext configCtx;
    protected final IDqdRule rule;
    /**
     * Not final, unlike the other fields: setId fills it once and clearId resets it.
     */
    protected Long id;
    protected final String code;
    protected final String name;
    /**
     * Created here from the bean and then filled by validateMapping as columns and rule results
     * are mapped.
     */
    protected final DqdRuleInstanceMapping columnMapping;

    protected DqdRuleInstanceBase(final IDqdRule rule, final DqdRuleInstanceBeanBase ruleInstanceBean,
                                  final IDqdConfigValidationContext configCtx) {
        this.configCtx = configCtx;
        this.rule = rule;
        this.code = ruleInstanceBean.getCode();
        this.name = ruleInstanceBean.getName();
        this.columnMapping = new DqdRuleInstanceMapping(ruleInstanceBean);
    }

    /**
     * Validates the mapping between entity columns to rule inputs.
     * @param entity entity to which we are mapping
     * @param mapping the mappings defined in the instance bean
     * @param inputColumns the input columns defined in the rule bean
     */
    protected void validateMapping(final DqdModelEntity entity, final DqdRuleInstanceBeanBase.DqdColumnMappingBean[] mapping,
                                   final DqdColumnBean[] inputColumns) {
        IDqdConfigValidationContext mappingCtx = configCtx.createChildValidationContext("columnMapping");
        // Compares lengths only. For example, 2 inputs and 2 mappings pass here even if both
        // mappings name the same input; the per-mapping lookup below catches that case.
        mappingCtx.validateIsTrue(inputColumns.length == mapping.length, "cnt_mismatch",
                "Not all or too many rule inputColumns are mapped in ruleInstance {0}", this.code);

        // check column compatibility
        Map<String, DataType> inputColumnMap  = new HashMap<>();
        // Maps each rule input name to its declared type. Matched entries are removed in the loop,
        // so whatever remains afterwards is the set of inputs that were never mapped.
        for (DqdColumnBean ic : inputColumns) {
            inputColumnMap.put(ic.getName(), ic.getType());
        }

        for (DqdRuleInstanceBeanBase.DqdColumnMappingBean mappedCol : mapping) {
            DqdEntityColumn col = entity.getColumn(mappedCol.getEntityColumn());
            // The existence check below is made on this column type, not on the column object
            // looked up just above.
            RuntimeDataType entType = entity.getColumnType(mappedCol.getEntityColumn());

            IDqdConfigValidationContext ruleEntityColCtx = mappingCtx.createChildValidationContext("ruleColumn",
                    mappedCol.getEntityColumn());
            ruleEntityColCtx.validateNotNull(entType, "miss",
                    "Column {0} referenced in ruleInstance {1} does not exist in entity {2}",
                    mappedCol.getEntityColumn(), this.code, entity);

            // check the rule column name
            IDqdConfigValidationContext ruleColCtx = mappingCtx.createChildValidationContext("ruleColumn",
                    mappedCol.getRuleColumn());
            // This lookup fails both for a name the rule does not declare and for a name already
            // consumed by an earlier mapping.
            DataType ruleType = inputColumnMap.get(mappedCol.getRuleColumn());
            ruleColCtx.validateNotNull(ruleType, "null",
                    "Column {0} referenced in ruleInstance {1} does not exist in that rule "
                            + "(or mapped more than once)",
                    mappedCol.getRuleColumn(), this.code);
            // Removing the matched input makes a second mapping to the same rule column find null.
            // For example, inputs {a, b} with mappings a->x and a->y fail on the second a. The
            // type check that follows skips a null rule type, so a missing name yields only the
            // lookup error.
            inputColumnMap.remove(mappedCol.getRuleColumn());

            // final column check
            mappingCtx.validateIsTrue(ruleType == null || CastUtil.isConvertable(entType, ruleType.toEnum()), "types_not_matching",
                    "Column types do not match for column {0}/{1} in ruleInstance {2}",
                    mappedCol.getEntityColumn(), mappedCol.getRuleColumn(), this.code);

            // Each mapped entity column is added to columnMapping in mapping order.
            this.columnMapping.addMappedColumn(entity, col);
        }

        // Runs after the loop so the mapping object sees the complete set of added columns for
        // this instance.
        this.columnMapping.validate(this, mappingCtx);
    }

    /**
     * Does the same as validateMapping() but adds the possibility of using entity rules as mapping inputs.
     */
    protected void validateMapping(final DqdModelEntity entity, final DqdMultiEntityRuleInstanceBean.DqdColumnExMappingBean[] mapping,
                                   final DqdColumnBean[] inputColumns) {
        IDqdConfigValidationContext mappingCtx = configCtx.createChildValidationContext("columnMapping");
        // Same length check as in the first overload. Here each mapping may point at a column or
        // at a rule result.
        mappingCtx.validateIsTrue(inputColumns.length == mapping.length, "cnt_mismatch",
                "Not all or too many rule inputColumns are mapped in ruleInstance {0}", this.code);
        // check column compatibility
        Map<String, DataType> inputColumnMap  = new HashMap<>();
        for (DqdColumnBean ic : inputColumns) {
            inputColumnMap.put(ic.getName(), ic.getType());
        }

        for (DqdMultiEntityRuleInstanceBean.DqdColumnExMappingBean mappedCol : mapping) {
            // Starts as NULL, so a mapping with neither source still reaches the type check with a
            // defined type. Its count stays 0 and fails the exactly-one check.
            RuntimeDataType entityColType = RuntimeDataType.NULL;
            int entityMappedCount = 0;

            // Entity-column source: it checks that the column exists, takes its runtime type, and
            // adds it to columnMapping.
            if (mappedCol.getEntityColumn() != null) {
                DqdEntityColumn col = entity.getColumn(mappedCol.getEntityColumn());
                IDqdConfigValidationContext ruleEntityColCtx = mappingCtx.createChildValidationContext("ruleColumn",
                        mappedCol.getEntityColumn());
                ruleEntityColCtx.validateNotNull(col, "miss",
                        "Column {0} referenced in ruleInstance {1} does not exist in entity {2}",
                        mappedCol.getEntityColumn(), this.code, entity);
                entityColType = entity.getColumnType(mappedCol.getEntityColumn());
                entityMappedCount++;
                this.columnMapping.addMappedColumn(entity, col);
            }
            IDqdConfigValidationContext ruleColCtx = mappingCtx.createChildValidationContext("ruleColumn",
                    mappedCol.getRuleColumn());
            // This branch runs after the column branch. When both sources are given, its STRING
            // type replaces the column type and the count reaches 2.
            if (mappedCol.getEntityRuleResult() != null) {
                IDqdRule.IDqdRuleInstance ruleInstance = entity.getRuleInstanceByCode(mappedCol.getEntityRuleResult());
                ruleColCtx.validateNotNull(ruleInstance, "null",
                        "Column/ruleInstanceResult {0} referenced in ruleInstance {1} does not exist in entity {2}",
                        mappedCol.getEntityRuleResult(), this.code, entity);
                // A referenced rule instance's result is always typed as STRING for the conversion
                // check.
                entityColType = RuntimeDataType.valueOf(DataTypeEnum.STRING);
                entityMappedCount++;
                this.columnMapping.addMappedRuleResult(entity, ruleInstance);
            }

            // check if only one of the input definitions is defined
            mappingCtx.validateIsTrue(entityMappedCount == 1, "mapped_entities_cnt_mismatch",
                    "Column in ruleInstance {0} must have exactly one of (entityColumn, entityRuleResult) defined", this.code);


            // check the rule column name
            DataType ruleType = inputColumnMap.get(mappedCol.getRuleColumn());
            // Unlike the first overload, this message does not mention duplicates. The removal
            // below still makes a repeated rule column fail here.
            ruleColCtx.validateNotNull(ruleType, "not_exists",
                    "Column {0} referenced in ruleInstance {1} does not exist in that rule",
                    mappedCol.getRuleColumn(), this.code);
            // A second mapping to the same rule column then reports not_exists, as in the first
            // overload.
            inputColumnMap.remove(mappedCol.getRuleColumn());

            // final column check
            mappingCtx.validateIsTrue(ruleType == null || CastUtil.isConvertable(entityColType, ruleType.toEnum()),
                    "columns_not_match",
                    "Column types do not match for column {0}/{1} in ruleInstance {2}",
                    mappedCol.getEntityColumn(), mappedCol.getRuleColumn(), this.code);
        }

        // Validates everything added in the loop, both columns and rule results, against this
        // instance.
        this.columnMapping.validate(this, mappingCtx);
    }

    @Override
    public void setId(Long id) {
        // Only the first call stores a value. For example, setId(5) then setId(6) throws, while
        // setId(5), clearId(), setId(6) leaves 6.
        if (this.id == null) {
            this.id = id;
        } else {
            throw new IllegalStateException("Attempt to set ID more than once.");
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void clearId() {
        // Re-enables setId.
        this.id = null;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDqdRule getRule() {
        return rule;
    }

    @Override
    public DqdRuleInstanceMapping getColumnMapping() {
        // Returns the same mapping object that validateMapping filled.
        return columnMapping;
    }
}
