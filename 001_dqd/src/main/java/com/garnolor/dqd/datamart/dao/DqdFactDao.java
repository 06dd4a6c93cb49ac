package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbOrderBy;
import com.garnolor.core.persistence.v2.AtaDbQueryParameters;
import com.garnolor.core.persistence.v2.AtaDbRelationalOperator;
import com.garnolor.core.persistence.v2.AtaDbTable;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqd.commons.io.DisposableHolder;
import com.garnolor.dqd.datamart.DqdDatamartException;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdFactAggregationDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactRuleDaoBean;
import com.garnolor.dqd.datamart.filters.DimCombIdWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Quality Dashboard Datamart: fact DAO implementation.
 */
public class DqdFactDao {

    private final DqdDatamartTransaction transaction;
    private final AtaDbTable factProcessingDaoTable;
    private final AtaDbTable factAggregationDaoTable;
    private final AtaDbTable factInstanceDaoTable;

    /**
     * The table objects are used only to obtain accessors from the current transaction for the
     * joined queries.
     */
    public DqdFactDao(DqdDatamartTransaction transaction, AtaDbTable factProcessingDaoTable,
                      AtaDbTable factAggregationDaoTable, AtaDbTable factInstanceDaoTable) {
        this.transaction = transaction;
        this.factProcessingDaoTable = factProcessingDaoTable;
        this.factAggregationDaoTable = factAggregationDaoTable;
        this.factInstanceDaoTable = factInstanceDaoTable;
    }

    /**
     * Find aggregated processing results within a period for a data source and filter combination .
     *
     *   @param from         start of the period; skipped if null
     *   @param to           end of the period; skipped if null
     *   @param ssystemId    data source ID
     *   @param dimCombId    dimension combination ID
     *   @param sortType     ordering of aggregated results (ascending or descending time of processing)
     *   @param aggrId       aggregation ID
     * @return processings matching provided criteria together with their aggregated results
     * @throws DqdDatamartException thrown when not able to access datamart
     */
    public List<DqdDaoBeanProcessingResults<DqdFactAggregationDaoBean>> findProcessingWithResults(Date from, Date to, Long ssystemId,
                                                                                                  DimCombIdWrapper dimCombId,
                                                                                                  AtaDbOrderBy.AtaDbSortType sortType, long aggrId) throws DqdDatamartException {
        // Either bound may be left out. When both are given, the range includes both ends.
        AtaDbQueryParameters params = new AtaDbQueryParameters();
        if (from != null) {
            params.addParameter("prcsng_tmstp", AtaDbRelationalOperator.GE, from);
        }
        if (to != null) {
            params.addParameter("prcsng_tmstp", AtaDbRelationalOperator.LE, to);
        }
        params.addParameter("ssystem_id", ssystemId);

        AtaDbOrderBy orderByProcessing = new AtaDbOrderBy("prcsng_tmstp", sortType);
        // The same sort direction is used for dq_rslt_id, so facts within one processing follow
        // the direction of the processings.
        AtaDbOrderBy orderByAggregation = new AtaDbOrderBy("dq_rslt_id", sortType);

        IDisposableIterable<Object[]> iterable = null;
        try {
            DqdFactProcessingDao daoP = transaction.getFactProcesssingDao();
            DqdFactAggregationDao daoA = transaction.getFactAggregationDao();
            AtaDbTableAccessor accP = transaction.getTransaction().getTableAccessor(factProcessingDaoTable);
            AtaDbTableAccessor accA = transaction.getTransaction().getTableAccessor(factAggregationDaoTable);
            // params filter the processing table; the where clause after the join applies only to
            // the aggregation table.
            AtaDbTableAccessor.AtaDbFindBuilder finder = accP.buildFinder(params, orderByProcessing);
            finder = finder.join(accA, "prcsng_id")
                    .where(accA, new AtaDbQueryParameters("dq_agrg_id", aggrId)
                            .addParameter("dim_comb_id", AtaDbRelationalOperator.IN, dimCombId.asArray()))
                    .orderBy(accA, orderByAggregation);

            iterable = finder.execute();

            ResultKeeper<DqdFactAggregationDaoBean> resKeeper = new ResultKeeper<DqdFactAggregationDaoBean>();
            for (Object[] row : iterable) {
                // Each matching fact repeats the processing columns. Grouping therefore relies on
                // beans built from the same processing being equal as map keys.
                DqdFactProcessingDaoBean beanP = daoP.makeDaoBean(row);

                // joined aggregation columns follow the processing columns; null when no fact matched
                DqdFactAggregationDaoBean beanA = null;
                if (row[3] != null) {
                    // The offsets assume the processing part of the row is exactly three columns
                    // (0 to 2). Range 3 to 10 yields the seven F_DQ_AGRG columns.
                    beanA = daoA.makeDaoBean(Arrays.copyOfRange(row, 3, 10));
                }

                resKeeper.addResult(beanP, beanA);
            }
            return resKeeper.toList();
        } catch (AtaDbException e) {
            // The exception is wrapped under a message pattern whose {0} placeholder receives the
            // cause.
            throw new DqdDatamartException("Cannot load results: {0}", e);
        } finally {
            // This runs on every exit path. The iterable is still null if the failure happened
            // before execute.
            DisposableHolder.safeDispose(iterable);
        }
    }

    /**
     * Find rule results assigned to particular result group (Dimension) within a period for a data source.
     *
     *   @param from         start of the period; skipped if null
     *   @param to           end of the period; skipped if null
     *   @param checkInstId  ID of check instance
     *   @param dimCombId    dimension combination ID
     *   @param rsltGrpId    result Id (dimension Id)
     *   @param sourceId     source ID
     *   @param sortType     ordering by time of processing (ascending or descending)
     * @return processings matching provided criteria together with their rule results
     * @throws DqdDatamartException thrown when not able to access datamart
     */
    public List<DqdDaoBeanProcessingResults<DqdFactRuleDaoBean>> findProcessingWithRuleResults(Long sourceId, Date from, Date to,
                                                                                               Long checkInstId,
                                                                                               DimCombIdWrapper dimCombId,
                                                                                               Long rsltGrpId,
                                                                                               AtaDbOrderBy.AtaDbSortType sortType
    ) throws DqdDatamartException {
        AtaDbQueryParameters params = new AtaDbQueryParameters();
        if (from != null) {
            params.addParameter("prcsng_tmstp", AtaDbRelationalOperator.GE, from);
        }
        if (to != null) {
            params.addParameter("prcsng_tmstp", AtaDbRelationalOperator.LE, to);
        }
        params.addParameter("ssystem_id", sourceId);

        AtaDbOrderBy orderByProcessing = new AtaDbOrderBy("prcsng_tmstp", sortType);

        IDisposableIterable<Object[]> iterable = null;
        try {
            DqdFactProcessingDao daoP = transaction.getFactProcesssingDao();
            DqdFactRuleDao daoR = transaction.getFactRuleDao();

            AtaDbTableAccessor accP = transaction.getTransaction().getTableAccessor(factProcessingDaoTable);
            AtaDbTableAccessor accR = transaction.getTransaction().getTableAccessor(factInstanceDaoTable);

            AtaDbTableAccessor.AtaDbFindBuilder finder = accP.buildFinder(params, orderByProcessing);
            // No order is given for the rule facts, so their order within one processing is not
            // fixed by this query.
            finder = finder.join(accR, "prcsng_id").where(accR,
                    new AtaDbQueryParameters("dq_chck_instc_id", checkInstId)
                            .addParameter("dim_comb_id", AtaDbRelationalOperator.IN, dimCombId.asArray())
                            .addParameter("dq_rslt_grp_id", rsltGrpId));

            iterable = finder.execute();

            ResultKeeper<DqdFactRuleDaoBean> resKeeper = new ResultKeeper<DqdFactRuleDaoBean>();
            for (Object[] row : iterable) {
                DqdFactProcessingDaoBean beanP = daoP.makeDaoBean(row);

                // joined rule fact columns follow the processing columns; null when no fact matched
                DqdFactRuleDaoBean beanR = null;
                if (row[3] != null) {
                    // Range 3 to 11 yields eight columns for the rule fact bean. It must change if
                    // the width of the processing table or the rule fact table changes.
                    beanR = daoR.makeDaoBean(Arrays.copyOfRange(row, 3, 11));
                }

                resKeeper.addResult(beanP, beanR);
            }
            return resKeeper.toList();
        } catch (AtaDbException e) {
            throw new DqdDatamartException("Cannot load results: {0}", e);
        } finally {
            DisposableHolder.safeDispose(iterable);
        }
    }

    /**
     * Helper class grouping facts by their processing instance, keeping the order of processings.
     *
     * @param <T> type of input results
     */
    private static class ResultKeeper<T> {
        /**
         * A LinkedHashMap keeps processings in the order first seen, which is the prcsng_tmstp
         * order of the query.
         */
        private Map<DqdFactProcessingDaoBean, DqdDaoBeanProcessingResults<T>> keeperMap;

        public ResultKeeper() {
            keeperMap = new LinkedHashMap<DqdFactProcessingDaoBean, DqdDaoBeanProcessingResults<T>>();
        }

        /**
         * Add fact to a appropriate processing instance.
         *
         * @param process   processing instance
         * @param result    fact
         */
        public void addResult(DqdFactProcessingDaoBean process, T result) {
            if (keeperMap.containsKey(process)) {
                DqdDaoBeanProcessingResults<T> val = keeperMap.get(process);
                val.addFact(result);
            } else {
                // A null fact still creates an entry, so a processing without matching facts
                // appears with an empty list.
                keeperMap.put(process, new DqdDaoBeanProcessingResults<T>(process, result));
            }
        }

        /**
         * Return all results as a list packed to {@code DqdDaoBeanProcessingResults} objects.
         *
         * @return list packed to {@code DqdDaoBeanProcessingResults} objects
         */
        public List<DqdDaoBeanProcessingResults<T>> toList() {
            // The list is a new copy, but the containers in it are the same objects held by the
            // map.
            return new ArrayList<DqdDaoBeanProcessingResults<T>>(keeperMap.values());
        }
    }

    /**
     * Container class to carry processing instances together with its results.
     *
     * @param <T> type of carried results
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class DqdDaoBeanProcessingResults<T> {
        private final DqdFactProcessingDaoBean processing;
        private final List<T> aggregationFacts;

        /**
         * Create new container class where instances of {@code processing} should be hold together with it's an {@code fact} instance.
         *
         * @param processing    processing instance
         * @param fact          fact instance
         */
        public DqdDaoBeanProcessingResults(DqdFactProcessingDaoBean processing, T fact) {
            this.processing = processing;
            this.aggregationFacts = new ArrayList<T>();
            // A null fact leaves the list empty instead of adding a null element.
            addFact(fact);
        }

        /**
         * Add provided fact to a list of facts.
         *
         * Provided values of {@code fact} could be null. In this case the value will be silently ignored.
         *
         * @param fact  fact values
         */
        private void addFact(T fact) {
            if (fact != null) {
                aggregationFacts.add(fact);
            }
        }

        public DqdFactProcessingDaoBean getProcessing() {
            return processing;
        }

        public List<T> getFacts() {
            // This returns the internal list, not a copy, so changes made by callers are visible
            // here.
            return aggregationFacts;
        }
    }
}
