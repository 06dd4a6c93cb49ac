/*
 * Manages one data mart table per source model, named T_F_DIM_ plus the model id, whose rows map a
 * dimension combination id to an active flag and one string column per filter. The constructor
 * loads each model's filters from the database, stores them on the model and registers a table for
 * it in the tables map. alterFilters applies configuration diffs by creating, dropping or widening
 * tables and then rebuilds that map from the new configuration. The find methods read rows in
 * their own transactions and turn them into beans, while the inner writer works inside a
 * transaction supplied by the caller; every row is laid out as id, active flag, then filter values
 * in the model's filter order.
 */
package com.garnolor.dqd.datamart.filters;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.core.persistence.v2.AtaDbLogicalOperator;
import com.garnolor.core.persistence.v2.AtaDbOrderBy;
import com.garnolor.core.persistence.v2.AtaDbQueryParameters;
import com.garnolor.core.persistence.v2.AtaDbRelationalOperator;
import com.garnolor.core.persistence.v2.AtaDbTable;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor.AtaDbFindBuilder;
import com.garnolor.core.persistence.v2.AtaDbTransaction;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.datamart.DqdDatamartException;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.DqdFilterDao;
import com.garnolor.dqd.datamart.dao.beans.DqdFactFilterDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFilterDaoBean;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference.DqdConfigChangeType;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference.DqdConfigFilterDiff;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class used for filter management in data mart.
 */
public class DqdDatamartFilters {

    /**
     * Joined with the model id by getTableName, so model 42 maps to table T_F_DIM_42.
     */
    private static final String TABLE_PREFIX = "T_F_DIM_";
    
    /**
     * Filter value columns are named this prefix plus the filter id, e.g. filter 7 becomes column
     * fil_7.
     */
    public static final String FILTER_COLUMN_PREFIX = "fil_";
    
    private final AtaDbLayer dbLayer;
    
    private final DqdDatamart datamart;
    
    /**
     * Tables in dwh holding existing filter combinations, keyed by table name.
     */
    private Map<String, DqdFactFilterTable> tables = new HashMap<String, DqdFactFilterTable>();
    
    /**
     * Create new {@code DqdDatamartFilters}.
     * 
     * @param configuration configuration of dqd.
     * @param dbLayer layer for working with database.
     * @param datamart parent datamart.
     */
    public DqdDatamartFilters(IDqdConfiguration configuration, AtaDbLayer dbLayer, DqdDatamart datamart) throws DqdException {
        super();
        
        this.dbLayer = dbLayer;
        this.datamart = datamart;
        
        // Runs last because it reads filters through datamart and registers tables through
        // dbLayer, both assigned above.
        setupFilterTables(configuration);
    }

    /**
     * Rebuilds the tables map from scratch: it first unregisters whatever was registered before,
     * then loads each model's filters, stores them on the model and registers a table for it. A
     * second model yielding the same table name, that is the same id, throws.
     */
    private final void setupFilterTables(IDqdConfiguration configuration) throws DqdException {
        // remove already registered tables
        for (String table : tables.keySet()) {
            // Unregistering first lets this method run again from alterFilters without leaving old
            // table registrations behind.
            dbLayer.unregisterTable(table);
        }
        tables.clear();
        
        // find tables for all filters
        for (IDqdConfiguration.IDqdSystem system : configuration.getSystems()) {
            for (IDqdConfiguration.IDqdSourceModel model : system.getModels()) {
                // Must run before createTableForModel, which reads the list back through
                // model.getAllFilters().
                List<DqdFilter> allFilters = loadFiltersFromDb(model);
                model.setAllFilters(allFilters);
                
                // isNew is false, so the layout includes inactive filters too, whose columns
                // remain in the table.
                DqdFactFilterTable table = createTableForModel(model, false);
                
                String tableName = getTableName(model);
                if (tables.containsKey(tableName)) {
                    throw new DqdDatamartException("Filter datamarts already contains table {0}.", tableName);
                }
                
                tables.put(tableName, table);
            }
        }
    }
    
    /**
     * Builds the column layout: dim_comb_id as long primary key, is_active, then a 255-character
     * fil_<id> column per filter in list order. makeBean and makeRow index by position, so filters
     * 7 and 9 give dim_comb_id, is_active, fil_7, fil_9 at indexes 0 to 3. isNew selects only
     * active filters; otherwise all filters, including inactive ones, are used.
     */
    private Table getTableModelDefinition(IDqdConfiguration.IDqdSourceModel model, boolean isNew) {
        Table table = new Table(getTableName(model));
        table.addColumn("dim_comb_id", long.class);
        table.addColumn("is_active", Boolean.class);
        table.setPrimaryKeyColumn("dim_comb_id");
        
        List<DqdFilter> modelFilters = isNew ? model.getActiveFilters() : model.getAllFilters();    
        for (DqdFilter filter : modelFilters) {
            table.addColumn(FILTER_COLUMN_PREFIX + filter.getFilterId(), String.class, 255);
        }
        
        return table;
    }
    
    /**
     * Reads the model's filter rows in a datamart transaction and builds a DqdFilter for each,
     * resolving its column on the model's central entity by attribute code. It then sorts them by
     * DqdFilter's natural order, which fixes the column order used in getTableModelDefinition.
     */
    private List<DqdFilter> loadFiltersFromDb(IDqdConfiguration.IDqdSourceModel model) throws DqdException {
        DqdDatamartTransaction trans = null;
        boolean ok = false;
        
        try {
            trans = datamart.createTransaction();
            
            // load filters
            DqdFilterDao dao = trans.getFilterDao();
            List<DqdFilterDaoBean> filterBeans = dao.find(model.getId());
            List<DqdFilter> filters = new ArrayList<DqdFilter>();
            
            for (DqdFilterDaoBean bean : filterBeans) {
                DqdEntityColumn entityColumn = model.getCentralEntity().getColumn(bean.getAttCd());
                DqdFilter filter = new DqdFilter(bean.getId(), bean.getLabel(), model, entityColumn, bean.getOrder(), bean.isActive());
                filters.add(filter);
            }
            // sort filters by their natural order
            Collections.sort(filters);
            
            trans.commit();
            ok = true;
            
            return filters;
        } finally {
            // Rolls back only when commit was not reached, i.e. on an exception thrown anywhere
            // above.
            if (!ok && trans != null) {
                trans.rollback();
            }
        }
    }
    
    /**
     * Create filter dm table for specified model.
     * 
     * @param model model to create filter table for.
     * @param isNew flag indicating whether to create table for filter datamart with already <em>new</em> filter set.
     * @return fact filter table.
     * @throws DqdException if table cannot be created.
     */
    private DqdFactFilterTable createTableForModel(IDqdConfiguration.IDqdSourceModel model, boolean isNew) throws DqdException {
        // The id is required because the table name is built from it.
        if (model.getId() == null) {
            throw new DqdDatamartException("Model {0} cannot have id == null.", model.getCode());
        }
        
        Table table = getTableModelDefinition(model, isNew);
                
        try {
            // Registering the definition with the db layer yields the table handle used by all
            // accessors.
            AtaDbTable filterTable = dbLayer.registerTable(table);
            
            List<DqdFilter> allFilters = isNew ? model.getActiveFilters() : model.getAllFilters();
            // The same list choice as in getTableModelDefinition, so the filter map and the column
            // layout match.
            return new DqdFactFilterTable(filterTable, model, Collections.unmodifiableList(allFilters));
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }
    
    /**
     * Alter existing filter datamart tables to match to what is defined in {@code changes}.
     * 
     * @param newConfig new config version must be provided, because filter table layout depends on provided
     * column name to filter mapping.
     * @param changes changes to filter layer.
     * @throws DqdException if filter layer could not have been altered.
     */
    public void alterFilters(final IDqdConfiguration newConfig, final List<DqdConfigFilterDiff> changes) throws DqdException {
        // Diffs are applied in list order; an unsupported type throws after earlier diffs were
        // already applied and before the map is rebuilt.
        for (DqdConfigFilterDiff change : changes) {
            DqdConfigChangeType changeType = change.getChangeType();
            
            switch (changeType) {
                case ADD:
                    addFilters(change);
                    break;

                case REMOVE:
                    deleteFilters(change);
                    break;

                case UPDATE:
                    updateFilters(change);
                    break;

                default:
                    throw new DqdException(MessageFormat.format("Unsupported change type: {0}.", changeType));
            }
        }
        
        // after altering filter table, we must also setup the filters again
        setupFilterTables(newConfig);
    }

    /**
     * Registers a table with only the new model's active filters and stores it under the model's
     * table name; setupFilterTables replaces this entry afterwards.
     */
    private void addFilters(DqdConfigFilterDiff change) throws DqdException {
        IDqdConfiguration.IDqdSourceModel newModel = change.getNewModel();
        DqdFactFilterTable filterTable = createTableForModel(newModel, true);
        
        String tableName = getTableName(newModel);
        tables.put(tableName, filterTable);
    }
    
    /**
     * getTableForModel throws if the old model has no table, before anything is deleted; the map
     * entry is removed only after deleteTable succeeds.
     */
    private void deleteFilters(DqdConfigFilterDiff change) throws DqdException {
        try {
            dbLayer.deleteTable(getTableForModel(change.getOldModel()).getTable());
            tables.remove(getTableName(change.getOldModel()));
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }
    
    /**
     * Widens an existing table: starting from the old model's full layout, it adds a fil_<id>
     * column for each missing filter whose id is not already a column, then sets the new columns
     * to "#ALL#" on existing rows. With existing ids {7, 9} and missing {9, 12}, only fil_12 is
     * added.
     */
    private void updateFilters(DqdConfigFilterDiff change) throws DqdException {
        AtaDbTransaction trans = null;
        boolean ok = false;
        try {
            // alter filter table to add missing columns
            IDqdConfiguration.IDqdSourceModel oldModel = change.getOldModel();
            Table tableDefinition = getTableModelDefinition(oldModel, false);
            
            // define new params for filling not existing rows
            AtaDbQueryParameters params = new AtaDbQueryParameters();
            // Ids of all old filters, inactive ones included, because their columns were never
            // dropped.
            Set<Long> historicalFilters = oldModel.getAllFilters().stream().map(DqdFilter::getFilterId).collect(Collectors.toSet());
            boolean changed = false;
            for (DqdFilter missingFilter : change.getMissingFilters()) {
                if (historicalFilters.contains(missingFilter.getFilterId())) {
                    // filter column already exists in the table
                    continue;
                }
                
                changed = true;
                tableDefinition.addColumn(FILTER_COLUMN_PREFIX + missingFilter.getFilterId(), String.class);
                // The same marker createParams matches for an empty value list, so old rows count
                // as matching every value of the new filter.
                params.addParameter(FILTER_COLUMN_PREFIX + missingFilter.getFilterId(), "#ALL#");
            }
            
            // Returns before any transaction is opened, so the finally block has nothing to roll
            // back.
            if (!changed) {
                // we can skip updating, because all filters were previously known
                return;
            }
            // add missing columns
            AtaDbTable table = dbLayer.alterTableColumns(tableDefinition);            
            // The handle is replaced so later accessors use the altered column set.
            DqdFactFilterTable filterTable = getTableForModel(oldModel);
            filterTable.setTable(table);
            
            // Opened only after the columns were altered; if alterTableColumns fails, trans is
            // still null and no rollback happens.
            trans = dbLayer.createTransaction();
            AtaDbTableAccessor accessor = trans.getTableAccessor(table);
            // The new-column values go in the first argument with no condition parameters, so the
            // update is not limited to any dim_comb_id.
            accessor.update(params, AtaDbQueryParameters.NO_PARAMS);
            
            trans.commit();
            ok = true;
        } catch (AtaDbException e) {
            throw new DqdException(e);
        } finally {
            // An exception from rollback is rethrown from finally and replaces any exception
            // already in flight.
            if (!ok && trans != null) {
                try {
                    trans.rollback();
                } catch (AtaDbException e) {
                    throw new DqdException(e);
                }
            }
        }
    }
    
    /**
     * Return filter table for model {@code model}.
     * 
     * @param model model to return filter table for.
     * @return filter table for model {@code model}.
     * @throws DqdDatamartException if filter table for model {@code model} does not exists.
     */
    public DqdFactFilterTable getTableForModel(IDqdConfiguration.IDqdSourceModel model) throws DqdDatamartException {
        // Lookup goes through the name built from the model id, so any model object with the same
        // id resolves to the same table.
        DqdFactFilterTable table = tables.get(getTableName(model));
        
        if (table == null) {
            throw new DqdDatamartException("Filter table for model {0} does not exists!", model.getCode());
        }
        
        return table;
    }
    
    /**
     * Convert db value to boolean value.
     * 
     * @param val value to convert.
     */
    private static boolean convertValToBool(Object val) {
        if (val instanceof Boolean) {
            return (Boolean)val;
        }
        
        int v = Integer.parseInt(val.toString());
        return v == 1;
    }
    
    /**
     * Reads row[0] as the Long id, row[1] as the active flag, and row[2] to row[n+1] as the n
     * filter values, where n counts all of the model's filters. The row therefore needs at least n
     * + 2 entries in table column order.
     */
    private DqdFactFilterDaoBean makeBean(Object[] row, IDqdConfiguration.IDqdSourceModel sourceModel) {
        int filters = sourceModel.getAllFilters().size();
        DqdFactFilterDaoBean bean = new DqdFactFilterDaoBean(filters);
        bean.setId((Long)row[0]);
        bean.setActive(convertValToBool(row[1]));
        bean.setModelId(sourceModel.getId());
        
        for (int i = 0; i < filters; ++i) {
            bean.setValue(i, (String)row[i + 2]);
        }
        
        return bean;
    }
    
    /**
     * Looks up one row by its primary key in a private transaction and returns it as a bean, or
     * null when absent.
     */
    public DqdFactFilterDaoBean find(IDqdConfiguration.IDqdSourceModel model, Long dimCombId) throws DqdException {
        DqdFactFilterTable table = getTableForModel(model);
        
        AtaDbTransaction trans = null;
        boolean ok = false;
        try {
            trans = dbLayer.createTransaction();
            AtaDbTableAccessor acc = trans.getTableAccessor(table.getTable());
            Object[] row = acc.findFirst(new AtaDbQueryParameters().addParameter("dim_comb_id", dimCombId), new AtaDbOrderBy("dim_comb_id"));

            // Returning here leaves ok false, so the finally block rolls back this read-only
            // transaction instead of committing it.
            if (row == null) {
                return null;
            }
            
            DqdFactFilterDaoBean bean = makeBean(row, model);
            trans.commit();
            ok = true;
            
            return bean;
        } catch (AtaDbException e) {
            throw new DqdException(e);
        } finally {
            if (!ok && trans != null) {
                try {
                    trans.rollback();
                } catch (AtaDbException e) {
                    throw new DqdException(e);
                }
            }
        }
    }
    
    /**
     * Matches a row whose columns equal the given map entries, whose keys are used as column
     * names. Only the entry count is checked against the table's filter count, not the names, so a
     * map with the right size but other keys passes the check.
     */
    public DqdFactFilterDaoBean find(IDqdConfiguration.IDqdSourceModel model, Map<String, Object> dimensions) throws DqdException {
        DqdFactFilterTable table = getTableForModel(model);
        
        int filterSize = table.getFilters().size();
        if (filterSize != dimensions.size()) {
            throw new DqdDatamartException("Attempt to find filter combination with invalid size: Was {0} but should be {1}.", dimensions.size(), filterSize);
        }
        
        AtaDbTransaction trans = null;
        boolean ok = false;
        try {
            trans = dbLayer.createTransaction();
            AtaDbTableAccessor acc = trans.getTableAccessor(table.getTable());
            Object[] row = acc.findFirst(new AtaDbQueryParameters(dimensions), new AtaDbOrderBy("dim_comb_id"));

            if (row == null) {
                return null;
            }
            
            DqdFactFilterDaoBean bean = makeBean(row, model);
            trans.commit();
            ok = true;
            
            return bean;
        } catch (AtaDbException e) {
            throw new DqdException(e);
        } finally {
            if (!ok && trans != null) {
                try {
                    trans.rollback();
                } catch (AtaDbException e) {
                    throw new DqdException(e);
                }
            }
        }
    }
    
    /**
     * Return all available dimension combinations.
     * 
     * @param model model to return dimension combinations for.
     * @return all available dimension combinations.
     * @throws DqdException
     */
    public List<DqdFactFilterDaoBean> find(IDqdConfiguration.IDqdSourceModel model) throws DqdException {
        // No dimension constraints and activeOnly false, so every row, active or not, is returned
        // in dim_comb_id order.
        return this.find(model, false, Collections.emptyMap());
    }
    
    /**
     * Builds query parameters from the dimension map, reads every matching row ordered by
     * dim_comb_id, and converts each row to a bean before committing.
     */
    public List<DqdFactFilterDaoBean> find(IDqdConfiguration.IDqdSourceModel model, boolean activeOnly, Map<String, List<String>> dimensions) throws DqdException {
        DqdFactFilterTable table = getTableForModel(model);
        List<DqdFactFilterDaoBean> beans = new ArrayList<DqdFactFilterDaoBean>();
        AtaDbQueryParameters params = createParams(dimensions, activeOnly);
        
        AtaDbTransaction trans = null;
        IDisposableIterable<Object[]> res = null;
        boolean ok = false;
        try {
            trans = dbLayer.createTransaction();
            AtaDbTableAccessor acc = trans.getTableAccessor(table.getTable());
            res = acc.find(params, new AtaDbOrderBy("dim_comb_id"));
            Iterator<Object[]> it = res.iterator();
            while (it.hasNext()) {
                Object[] row = it.next();
                DqdFactFilterDaoBean bean = makeBean(row, model);
                beans.add(bean);
            }
            try {
                // The result is released before commit; any error from dispose is swallowed so the
                // commit still happens.
                res.dispose();
            } catch (Throwable e) {
            }
            trans.commit();
            ok = true;
        } catch (AtaDbException e) {
            throw new DqdException(e);
        } finally {
            if (!ok && trans != null) {
                try {
                    trans.rollback();
                } catch (AtaDbException e) {
                    throw new DqdException(e);
                }
            }
        }
        
        return beans;
    }
    
    /**
     * Turns each map entry into its own OR group on that column. An empty list matches "#ALL#",
     * "-NULL-" entries become a null comparison, and other values become an IN list. For example,
     * ["a", "-NULL-"] yields column IN (a) OR column = null, while ["-NULL-"] alone yields only
     * the null comparison. A null entry in a list throws NullPointerException from equals.
     */
    private static AtaDbQueryParameters createParams(Map<String, List<String>> dimensions, boolean activeOnly) {
        AtaDbQueryParameters params = new AtaDbQueryParameters();
        for (Map.Entry<String, List<String>> entry : dimensions.entrySet()) {
            AtaDbQueryParameters or = new AtaDbQueryParameters(AtaDbLogicalOperator.OR);
            List<String> values = entry.getValue();
            if (values.isEmpty()) {
                or.addParameter(entry.getKey(), AtaDbRelationalOperator.EQ, "#ALL#");
            } else {
                String[] nonNulls = values.stream().filter(v -> !v.equals("-NULL-")).toArray(String[]::new);
                if (nonNulls.length > 0) {
                    or.addParameter(entry.getKey(), AtaDbRelationalOperator.IN, nonNulls);
                }
                if (nonNulls.length < values.size()) {
                    // there are nulls in the list
                    or.addParameter(entry.getKey(), AtaDbRelationalOperator.EQ, null);
                }
            }
            
            params.addParameters(or);
        }
        
        // The flag adds a condition only when true; false means no filtering on is_active, not
        // inactive rows only.
        if (activeOnly) {
            params.addParameter("is_active", activeOnly);
        }
        
        return params;
    }
    
    /**
     * The writer works in the given transaction; committing or rolling back is left to the caller.
     */
    public DqdDatamartFiltersWriter createWriter(DqdDatamartTransaction trans) {
        return new DqdDatamartFiltersWriter(trans);
    }
    
    /**
     * Builds id, active flag, then the bean's values. The row length follows the bean's value
     * count, so it must match the table's filter column count.
     */
    private Object[] makeRow(DqdFactFilterDaoBean bean) {
        String[] vals = bean.getValues();
        Object[] row = new Object[2 + vals.length];
        row[0] = bean.getId();
        row[1] = bean.isActive();
        
        int i = 2;
        for (String val : vals) {
            row[i++] = val;
        }
        
        return row;
    }
    
    private static String getTableName(IDqdConfiguration.IDqdSourceModel model) {
        return getTableName(model.getId());
    }
    
    private static String getTableName(Long id) {
        StringBuilder sb = new StringBuilder().append(TABLE_PREFIX).append(id);
        return sb.toString();
    }
    
    /**
     * Class for working with filters using specified {@code DqdDatamartTransaction}.
     */
    public class DqdDatamartFiltersWriter {

        /**
         * Caller-owned transaction shared by all writer operations.
         */
        private final DqdDatamartTransaction trans;
        
        private DqdDatamartFiltersWriter(DqdDatamartTransaction trans) {
            super();
            
            this.trans = trans;
        }
        
        /**
         * Finds the table by the bean's model id and replaces the id slot with trans.nextId(), so
         * any id set on the bean is ignored. The new id is returned; the bean itself is not
         * updated with it.
         */
        public long insert(DqdFactFilterDaoBean bean) throws DqdException {
            try {
                DqdFactFilterTable table = tables.get(getTableName(bean.getModelId()));
                if (table == null) {
                    throw new DqdException(MessageFormat.format("No table for model id: {0}.", bean.getModelId()));
                }
                
                Object[] row = makeRow(bean);
                AtaDbTableAccessor acc = trans.getTransaction().getTableAccessor(table.getTable());
                long id = trans.nextId();
                row[0] = id;
                acc.insert(row);
                
                return id;
            } catch (AtaDbException e) {
                throw new DqdException(e);
            }
        }
        
        /**
         * Writes the full row built from the bean, including its id, through the accessor's
         * row-based update.
         */
        public void update(DqdFactFilterDaoBean bean) throws DqdException {
            DqdFactFilterTable table = tables.get(getTableName(bean.getModelId()));
            if (table == null) {
                throw new DqdException(MessageFormat.format("No table for model id: {0}.", bean.getModelId()));
            }
            
            Object[] row = makeRow(bean);
            
            try {
                AtaDbTableAccessor acc = trans.getTransaction().getTableAccessor(table.getTable());
                acc.update(row);
            } catch (AtaDbException e) {
                throw new DqdException(e);
            }
        }
        
        /**
         * Deletes by the bean's id alone; the other bean fields are not used.
         */
        public void delete(DqdFactFilterDaoBean bean) throws DqdException {
            DqdFactFilterTable table = tables.get(getTableName(bean.getModelId()));
            if (table == null) {
                throw new DqdException(MessageFormat.format("No table for model id: {0}.", bean.getModelId()));
            }
            
            try {
                AtaDbTableAccessor acc = trans.getTransaction().getTableAccessor(table.getTable());
                acc.delete(bean.getId());
            } catch (AtaDbException e) {
                throw new DqdException(e);
            }
        }
        
        /**
         * Return a list of filter dimension combinations that do not have a single fact result present.
         * 
         * @param model model to return obsolete filter combinations for.
         * @return a list of filter dimension combinations that do not have a single fact result present.
         * @throws DqdException if query fails.
         */
        public List<DqdFactFilterDaoBean> findObsoleteFilters(IDqdConfiguration.IDqdSourceModel model) throws DqdException {
            // Joins the filter table with the fact rule table on dim_comb_id. Each joined row
            // holds the filter table's columns first and the rule columns after them, so a null at
            // the first rule position means the combination has no fact rows.
            DqdFactFilterTable table = getTableForModel(model);
            AtaDbTable filterTable = table.getTable();
            // Count of filter table columns, which is also the index of the first rule column;
            // with two filters it is 4, so row[4] is checked.
            int filterTableColumns = filterTable.getColumns().length;
            AtaDbTable ruleTable = datamart.getFactRuleDaoTable();
            
            List<DqdFactFilterDaoBean> obsolete = new ArrayList<DqdFactFilterDaoBean>();
            IDisposableIterable<Object[]> res = null;
            try {
                AtaDbTableAccessor fAcc = trans.getTransaction().getTableAccessor(filterTable);
                AtaDbTableAccessor rAcc = trans.getTransaction().getTableAccessor(ruleTable);
                
                // left join and select filters where rules are null
                AtaDbFindBuilder builder = fAcc.buildFinder(null, new AtaDbOrderBy("dim_comb_id")).join(rAcc, "dim_comb_id");
                res = builder.execute();
                
                Iterator<Object[]> it = res.iterator();
                while (it.hasNext()) {
                    Object[] row = it.next();
                    if (row[filterTableColumns] == null) {
                        // fact part of row does not exists as filters first rows are always from filter table
                        Object[] rowFilterPart = Arrays.copyOf(row, filterTableColumns);
                        DqdFactFilterDaoBean obsoleteBean = makeBean(rowFilterPart, model);
                        obsolete.add(obsoleteBean);
                    }
                }
            } catch (AtaDbException e) {
                throw new DqdException(e);
            } finally {
                try {
                    // Catching Throwable also covers res still being null when the query failed
                    // before it was assigned.
                    res.dispose();
                } catch (Throwable e) {
                }
            }            
            
            return obsolete;
        }
    }
    
    /**
     * Utility class for holding filter dm table together with information about this table.
     */
    public static class DqdFactFilterTable {
        
        /**
         * Not final, because updateFilters swaps in the handle returned by the column alteration.
         */
        private AtaDbTable table;
        
        private IDqdConfiguration.IDqdSourceModel model;
        
        /**
         * The LinkedHashMap keeps filters in list order, keyed by filter id; a repeated id keeps
         * its first position and takes the later filter.
         */
        private Map<Long, DqdFilter> filters = new LinkedHashMap<Long, DqdFilter>();

        public DqdFactFilterTable(AtaDbTable table, IDqdConfiguration.IDqdSourceModel model, List<DqdFilter> filters) {
            super();
            
            this.table = table;
            this.model = model;
            
            for (DqdFilter filter : filters) {
                this.filters.put(filter.getFilterId(), filter);
            }
        }

        /**
         * Return dm filter table.
         * 
         * @return dm filter table.
         */
        public AtaDbTable getTable() {
            return table;
        }
        
        /**
         * Set new table of this filter table. This method must be called here after altering filter table columns.
         * 
         * @param table new table for this filter.
         */
        private void setTable(AtaDbTable table) {
            // Private, but still callable from the enclosing class, which is how updateFilters
            // reaches it.
            this.table = table;
        }

        /**
         * Return model this filter table is related to.
         * 
         * @return model this filter table is related to.
         */
        public IDqdConfiguration.IDqdSourceModel getModel() {
            return model;
        }
        
        /**
         * Return all filters this filter table is using.
         * 
         * @return filters this filter table is using.
         */
        public Map<Long,DqdFilter> getFilters() {
            // Returns the live map rather than a copy.
            return filters;
        } 
    }
}
