/*
 * Holds one filter definition for a source model, with its ID, the model and attribute it applies
 * to, its label, order and active flag. The configuration-based constructor resolves the filter's
 * column name to an attribute ID through the model's central entity and leaves the ID unset. setId
 * then allows the ID to be assigned only once.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdFilter;

public class DqdFilterDaoBean {

    /**
     * Stays null after either constructor, so the first non-null setId call is always accepted.
     */
    private Long id;
    private Long modelId;
    private Long attId;
    private String attCd;
    private String label;
    private Long order;
    /**
     * Boxed, so isActive returns null for a bean made with the empty constructor.
     */
    private Boolean active;

    /**
     * Empty constructor for DAO.
     */
    public DqdFilterDaoBean() {
        // Do nothing.
    }

    /**
     * Creates the filter from configuration object.
     *
     * @param model  the configuration class for source model
     * @param filter the configuration class for filter
     * @throws DqdException
     */
    public DqdFilterDaoBean(IDqdConfiguration.IDqdSourceModel model, DqdFilter filter) throws DqdException {
        modelId = model.getId();
        attCd = filter.getColumn().getName();
        // The lookup uses the column name taken from the filter, so the filter's column must exist
        // in the model's central entity.
        DqdEntityColumn column = model.getCentralEntity().getColumn(attCd);
        if (column == null) {
            // Thrown before attId, label, order and active are assigned, so no partly built bean
            // escapes.
            throw new DqdException("Column '" + attCd + "' does not exists.");
        }
        attId = column.getId();
        label = filter.getName();
        order = filter.getOrder();
        active = filter.isActive();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long filterId) {
        // Once a non-null ID is stored, any later call throws. For example, setId(5L) followed by
        // setId(6L) fails, while setId(null) leaves id null and a following setId(6L) still
        // succeeds.
        if (id != null) {
            throw new IllegalStateException("Attempt to set up filter ID more than once.");
        }
        this.id = filterId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getAttId() {
        return attId;
    }

    public void setAttId(Long attId) {
        this.attId = attId;
    }

    public String getAttCd() {
        return attCd;
    }

    public void setAttCd(String attCd) {
        this.attCd = attCd;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean isActive) {
        this.active = isActive;
    }

}
