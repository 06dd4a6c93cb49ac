/*
 * Builds a relationship between a parent and a child entity from its configuration bean, and turns
 * each configured column pair into a foreign key. For every pair the constructor looks up both
 * column types on the two entities. It reports a missing column or a type mismatch to the
 * validation context and keeps only the pairs whose types both resolved. Callers read the result
 * through getters, and the foreign key list is filled only during construction.
 */
package com.garnolor.dqd.config.model;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqd.config.beans.DqdEntityBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Relationship between two entities.
 */
public class DqdRelationship {

    private final String name;
    private final DqdModelEntity parentEntity;
    private final DqdModelEntity childEntity;
    private final List<DqdForeignKey> foreignKeys = new ArrayList<>();

    public DqdRelationship(DqdEntityBean.DqdRelationshipBean relBean, DqdModelEntity parentEntity,
        DqdModelEntity childEntity, IDqdConfigValidationContext configCtx) {

        this.name = relBean.getName();
        this.parentEntity = parentEntity;
        this.childEntity = childEntity;

        for (DqdEntityBean.DqdRelationshipBean.DqdForeignKeyBean fkBean : relBean.getForeignKeys()) {
            
            // Both types are looked up before either is validated, so a pair missing on both sides
            // is reported twice; the messages treat a null type as a column absent from that
            // entity.
            RuntimeDataType fkColType = childEntity.getColumnType(fkBean.getForeignKeyColumn());
            RuntimeDataType pkColType = parentEntity.getColumnType(fkBean.getParentColumn());

            configCtx.validateNotNull(fkColType, "foreignKeyColumn.null",
                "ForeignKey column {0} referenced in relationship {1} does not exist in child entity {2}",
                fkBean.getForeignKeyColumn(), this.name, childEntity.getName());
            configCtx.validateNotNull(pkColType, "parentColumn.null",
                "Parent column {0} referenced in relationship {1} does not exist in parent entity {2}",
                fkBean.getParentColumn(), this.name, parentEntity.getName());

            // A pair stays out of foreignKeys when either column did not resolve or either type
            // reports isNull(), so the equality check below never runs on such a pair.
            if (fkColType != null && pkColType != null && !fkColType.isNull() && !pkColType.isNull()) {

                // check column types match
                configCtx.validateIsTrue(fkColType.equals(pkColType), "differentTypes",
                    "Columns {0} and {1} have different types in in relationship {2}",
                    fkBean.getParentColumn(), fkBean.getForeignKeyColumn(), this.name);

                // A pair reaches this line only after its type comparison has been reported, so
                // both of its columns are known on their entities.
                DqdForeignKey fk = new DqdForeignKey(fkBean.getParentColumn(), fkBean.getForeignKeyColumn());
                this.foreignKeys.add(fk);
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<DqdForeignKey> getForeignKeys() {
        return this.foreignKeys;
    }

    public DqdModelEntity getChildEntity() {
        return this.childEntity;
    }

    public DqdModelEntity getParentEntity() {
        return this.parentEntity;
    }

    @Override
    public String toString() {
        return "DqdRelationship(" + this.name + ")";
    }

    /**
     * Inner, non-static class, so each key holds a reference to the relationship instance that
     * created it.
     */
    public class DqdForeignKey {

        private final String parentColumn;
        private final String foreignKeyColumn;

        public DqdForeignKey(String parentColumn, String foreignKeyColumn) {
            this.parentColumn = parentColumn;
            this.foreignKeyColumn = foreignKeyColumn;
        }

        public String getParentColumn() {
            return this.parentColumn;
        }

        public String getForeignKeyColumn() {
            return this.foreignKeyColumn;
        }

    }
}
