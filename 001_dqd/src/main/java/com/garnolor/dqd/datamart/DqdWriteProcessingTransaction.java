/*
 * Records one processing run in the datamart by turning in-memory rule and aggregation counters
 * into fact rows. The caller must call prepare() once to allocate and insert the processing
 * record, and then call writeProcessing() for each source model. For each model, writeProcessing
 * matches the run's filter combinations against those already stored, using ListKeyCreator keys.
 * It inserts unknown combinations, reactivates reused ones and deactivates the rest. Every fact
 * row carries the processingId from prepare() and the filter-combination id that was resolved,
 * which is also pushed back into the in-memory combination.
 */
package com.garnolor.dqd.datamart;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbIdService;
import com.garnolor.core.persistence.v2.AtaDbTransaction;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.dimensions.DqdMainDimension;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.datamart.dao.DqdFactAggregationDao;
import com.garnolor.dqd.datamart.dao.DqdFactInvalidityReasonDao;
import com.garnolor.dqd.datamart.dao.DqdFactRuleDao;
import com.garnolor.dqd.datamart.dao.beans.DqdFactAggregationDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactFilterDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactInvalidityReasonDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactRuleDaoBean;
import com.garnolor.dqd.datamart.filters.DqdDatamartFilters;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transaction that writes processing data.
 */
public class DqdWriteProcessingTransaction extends DqdDatamartTransaction {
    /**
     * Taken from the datamart in the constructor; prepare() draws exactly one id from it per
     * transaction.
     */
    private final AtaDbIdService processingIdService;
    /**
     * Holds null until prepare() runs, so the two methods use it to check that they are called in
     * the right order.
     */
    private DqdFactProcessingDaoBean processingBean;
    /**
     * Stays at -1 until prepare() assigns the allocated id; every fact bean written later copies
     * this value.
     */
    private long processingId = -1;

    public DqdWriteProcessingTransaction(DqdDatamart daoLayer, AtaDbTransaction transaction) throws AtaDbException {
        super(daoLayer, transaction);
        processingIdService = daoLayer.getProcessingIdService();
    }

    /**
     * Allocates the processing ID and inserts the processing record.
     * Must be called once, before writeProcessing.
     */
    public void prepare(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSystem system) throws DqdException {
        try {
            // A second call would allocate a new id and insert a second processing record, so it
            // is refused.
            if (processingBean != null) {
                throw new IllegalStateException("DqdWriteProcessingTransaction.prepare() already called!");
            }
            processingBean = new DqdFactProcessingDaoBean();

            processingId = processingIdService.nextValue();
            processingBean.setId(processingId);
            processingBean.setSystemId(system.getId());
            processingBean.setTimestamp(processing.getEffectiveDate());

            // The processing row is inserted before any fact rows, so the facts written by
            // writeProcessing can refer to its id.
            getFactProcesssingDao().insert(processingBean);
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    /**
     * Writes rule and aggregation results of the processing for the given model.
     */
    public void writeProcessing(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model,
            DqdMainDimension mainDimension, IDqdProcessingReporter progressReporter) throws DqdException {

        // Without prepare(), processingId would still be -1 and the fact rows would point to no
        // processing record.
        if (processingBean == null) {
            throw new IllegalStateException("Call DqdWriteProcessingTransaction.prepare() first!");
        }

        // Rule instances and aggregations come from the central entity's record format, and their
        // array order is what the result arrays below are indexed by.
        DqdProcRecordFormat centralFormat = processing.getRecordFormat(model.getCentralEntity());

        IDqdRule.IDqdRuleInstance[] ruleInstances = centralFormat.getRuleInstanceList();
        DqdAggregation[] aggregations = centralFormat.getAggregationList();
        IDqdFilterCombinationMap filterCombinations = processing.getFilterCombinations(model);

        ListKeyCreator lkCreator = new ListKeyCreator(model);

        DqdDatamartFilters filtersDao = getFilters();
        DqdDatamartFilters.DqdDatamartFiltersWriter filtersDaoWriter = getFilters().createWriter(this);

        // MAKE MAP OF FILTER COMBINATIONS ALREADY STORED IN DATASBASE
        Map<ListKey, DqdFactFilterDaoBean> storedFilterCombinations = new HashMap<>();
        // Keys stored combinations by their values, so a combination from this run can be looked
        // up by value regardless of its database id.
        for (DqdFactFilterDaoBean bean : filtersDao.find(model)) {
            storedFilterCombinations.put(lkCreator.fromDaoBean(bean), bean);
        }

        DqdFactAggregationDao factAggregationDao = getFactAggregationDao();
        DqdFactRuleDao factRuleDao = getFactRuleDao();
        DqdFactInvalidityReasonDao factInvalidityReasonsDao = getFactInvalidityReasonDao();

        // A single fact bean is reused for all rule rows; only the fields that change are reset
        // before each insert.
        DqdFactRuleDaoBean factRuleBean = new DqdFactRuleDaoBean();
        factRuleBean.setProcessingId(processingId);

        DqdFactAggregationDaoBean factAggBean = new DqdFactAggregationDaoBean();
        factAggBean.setProcessingId(processingId);

        // Each entry maps raw filter values to the counters gathered for that combination in this
        // run.
        for (Map.Entry<Object[], IDqdFilterCombination> filterVariation : filterCombinations.getAll().entrySet()) {
            // Normalises the raw values into the same key shape as stored beans, so the map lookup
            // matches.
            ListKey filterKey = lkCreator.fromArray(filterVariation.getKey(), model.getAllFilters());
            DqdFactFilterDaoBean storedFilterCombinationBean = storedFilterCombinations.get(filterKey);

            // A key with no stored row gets a new row; a matched key is removed from the map so
            // that it is not deactivated at the end.
            if (storedFilterCombinationBean == null) {
                // NEW FILTER COMBINATION - TAKE VALUES AND ADD TO DATABASE
                Object[] keys = filterKey.getKeys();
                String[] values = new String[keys.length];

                for (int i = 0; i < keys.length; i++) {
                    // Keys built by fromArray are Strings or null, so this cast holds for them.
                    values[i] = (String) keys[i];
                }
                storedFilterCombinationBean = new DqdFactFilterDaoBean(model, values);
                long id = filtersDaoWriter.insert(storedFilterCombinationBean);

                // The id returned by the writer is copied into the bean because every fact row
                // below refers to it.
                storedFilterCombinationBean.setId(id);
            }
            else {
                if (!storedFilterCombinationBean.isActive()) {
                    // ACTIVATE FILTER COMBINATION FOR THIS PROCESSING
                    storedFilterCombinationBean.setActive(true);
                    filtersDaoWriter.update(storedFilterCombinationBean);
                }
                storedFilterCombinations.remove(filterKey);
            }

            IDqdFilterCombination results = filterVariation.getValue();
            // Passes the database id back to the in-memory combination so that later writers can
            // refer to the same row.
            results.setId(storedFilterCombinationBean.getId());

            // WRITE FACT DATA TO THE DATAMART
            factRuleBean.setFilterCombinationId(storedFilterCombinationBean.getId());
            IDqdRuleResultsCounter[] rrcArray = results.getRuleResultsCounters();
            // rrcArray is read by the same index as ruleInstances, so the counters must be in
            // rule-instance order.
            for (int i = 0; i < ruleInstances.length; i++) {
                factRuleBean.setRuleInstanceId(ruleInstances[i].getId());
                factRuleBean.setRuleId(ruleInstances[i].getRule().getId());
                factRuleBean.setDimensionId(ruleInstances[i].getRule().getDimension().getId());

                // Writes one fact row per dimension result of the rule, for example one row for
                // valid and one for invalid, each with its own count over the same total.
                for (IDqdRuleResultsCounter.IDqdRuleResult rr : rrcArray[i].getResults()) {
                    factRuleBean.setDimensionResultId(rr.getDimensionResult().getId());
                    factRuleBean.setTotalCount(rr.getTotal());
                    factRuleBean.setResultCount(rr.getCount());

                    factRuleDao.insert(factRuleBean);

                    // A fresh bean is made per rule result; its reason id and count are
                    // overwritten for each invalidity reason before it is inserted.
                    DqdFactInvalidityReasonDaoBean factInvReasonBean = new DqdFactInvalidityReasonDaoBean();
                    factInvReasonBean.setProcessingId(processingId);
                    factInvReasonBean.setFilterCombinationId(storedFilterCombinationBean.getId());
                    factInvReasonBean.setRuleInstanceId(ruleInstances[i].getId());
                    for (IDqdRuleResultsCounter.IDqdInvalidityReasonResult reason : rr.getInvalidityReasonsResults()) {
                        factInvReasonBean.setInvalidityReasonId(reason.getInvalidityReason().getId());
                        factInvReasonBean.setCount(reason.getCount());

                        factInvalidityReasonsDao.insert(factInvReasonBean);
                    }
                }
            }

            factAggBean.setFilterCombinationId(storedFilterCombinationBean.getId());
            factAggBean.setDimensionId(mainDimension.getId());
            IDqdFilterCombination.IDqdAggregationResults[] arArray = results.getAggregationResults();
            // Writes two rows per aggregation, one for the valid result and one for the invalid
            // result, both with the same total; valid 7 and invalid 3 give the rows (valid, 7, 10)
            // and (invalid, 3, 10).
            for (int i = 0; i < aggregations.length; i++) {
                factAggBean.setAggregationId(aggregations[i].getId());

                long valid = arArray[i].getValid();
                long invalid = arArray[i].getInvalid();
                long total = valid + invalid;

                factAggBean.setTotalCount(total);

                factAggBean.setDimensionResultId(mainDimension.getValidResult().getId());
                factAggBean.setResultCount(valid);
                factAggBean.setTotalCount(total);

                factAggregationDao.insert(factAggBean);

                factAggBean.setDimensionResultId(mainDimension.getInvalidResult().getId());
                factAggBean.setResultCount(invalid);
                factAggBean.setTotalCount(total);

                factAggregationDao.insert(factAggBean);
            }
        }

        // DEACTIVATE FILTER COMBINATIONS NOT FOUND IN THIS PROCESSING
        for (DqdFactFilterDaoBean fcBean : storedFilterCombinations.values()) {
            fcBean.setActive(false);
            filtersDaoWriter.update(fcBean);
        }
    }

    /**
     * Creates dedicated writer for drill-through data.
     */
    public IDqdDrillThroughWriter createDrillThroughWriter(IDqdConfiguration.IDqdSourceModel model) throws DqdException {
        // The drill-through writer uses the underlying database transaction directly, not this
        // wrapper.
        return getDrillThrough().createWriter(transaction, model);
    }

    /**
     * Builds comparable ListKeys from stored beans and from raw filter-value arrays, so the two
     * sources can be matched.
     */
    static public class ListKeyCreator {
        private final int filterColumnCount;

        public ListKeyCreator(IDqdConfiguration.IDqdSourceModel model) {
            // Only this many leading raw values are copied into the key; the count comes from the
            // model's active filters.
            filterColumnCount = model.getActiveFilters().size();
        }

        public ListKey fromDaoBean(DqdFactFilterDaoBean bean) {
            return new ListKey(bean.getValues());
        }

        /**
         * Returns a key that is as long as allFilters: copied values are stringified, null values
         * stay null, and positions from arr.length onward are filled with "#ALL#". For example,
         * with 3 filters, 2 of them active and a two-element array ["A", 5], the result is ["A",
         * "5", "#ALL#"].
         */
        public ListKey fromArray(Object[] arr, List<DqdFilter> allFilters) {
            Object[] keys = new Object[allFilters.size()];

            for (int i = 0; i < filterColumnCount; i++) {
                if (arr[i] != null) {
                    keys[i] = arr[i].toString();
                }
            }

            for (int i = arr.length; i < allFilters.size(); i++) {
                keys[i] = "#ALL#";
            }

            return new ListKey(keys);
        }
    }
}
