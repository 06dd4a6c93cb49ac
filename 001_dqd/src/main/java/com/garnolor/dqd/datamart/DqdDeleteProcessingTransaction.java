/*
 * Deletes one processing run and the facts recorded for it, then tidies the filter data of that
 * run's system. deleteProcessing checks whether the run is its system's latest before deleting
 * anything. Only in that case does it drop drill-through data for every model of the system and
 * reset each filter's active flag to match the rule facts of the run that is now latest. Obsolete
 * filter combinations are removed for every model in both cases, using the writer created once in
 * the constructor.
 */
package com.garnolor.dqd.datamart;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTransaction;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.exceptions.DqdProcessingNotFoundException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.datamart.dao.DqdFactProcessingDao;
import com.garnolor.dqd.datamart.dao.beans.DqdFactFilterDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFactRuleDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdSystemDaoBean;
import com.garnolor.dqd.datamart.filters.DqdDatamartFilters;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transaction for deleting a processing
 */
public class DqdDeleteProcessingTransaction extends DqdDatamartTransaction {

    /**
     * Created in the constructor after super has wired the DAOs, because createWriter is handed
     * this transaction.
     */
    private DqdDatamartFilters.DqdDatamartFiltersWriter filterWriter;

    public DqdDeleteProcessingTransaction(DqdDatamart daoLayer, AtaDbTransaction transaction) throws AtaDbException {
        super(daoLayer, transaction);
        filterWriter = getFilters().createWriter(this);
    }

    /**
     * Deletes processing and it's drill through data.
     *
     * @param processingId Processing to delete
     * @param configuration actual DQD configuration
     * @throws DqdException
     */
    public void deleteProcessing(long processingId, IDqdConfiguration configuration) throws DqdException {
        DqdFactProcessingDao processingDao = getFactProcesssingDao();
        DqdFactProcessingDaoBean processing = processingDao.findById(processingId);
        if (processing == null) {
            // An unknown id fails before anything is deleted. The number format may group digits
            // by locale, so 12345 can show as 12,345.
            throw new DqdProcessingNotFoundException(MessageFormat.format("Processing {0, number} doesn't exists", processingId));
        }

        // The latest run must be found before deleting, because afterwards findLastForSystem
        // answers for the remaining runs.
        DqdFactProcessingDaoBean lastProcessing = processingDao.findLastForSystem(processing.getSystemId());
        boolean isLast = processing.getId().longValue() == lastProcessing.getId().longValue();

        // Rule, invalidity-reason and aggregation facts are deleted first, and the processing row
        // itself last.
        getFactRuleDao().deleteProcessing(processing);
        getFactInvalidityReasonDao().deleteProcessing(processing);
        getFactAggregationDao().deleteProcessing(processing);
        getFactProcesssingDao().delete(processing);

        // The system's code links its datamart row to the configuration passed in, which supplies
        // the models to process.
        DqdSystemDaoBean systemBean = getSystemDao().findById(processing.getSystemId());
        IDqdConfiguration.IDqdSystem system = configuration.getSystemByCode(systemBean.getCode());
        if (isLast) {
            // Re-reading after the delete gives the run that is now latest. It may be null when
            // the deleted run was the system's only one, and updateFilters then deactivates every
            // filter of each model.
            lastProcessing = processingDao.findLastForSystem(processing.getSystemId());
            for (IDqdConfiguration.IDqdSourceModel model : system.getModels()) {
                getDrillThrough().deleteDrillThrough(transaction, model);
                updateFilters(lastProcessing, model);
            }
        }

        // Runs whether or not the deleted run was the latest.
        deleteObsoleteFilterCombinations(system);
    }

    private void updateFilters(DqdFactProcessingDaoBean lastProcessing, IDqdConfiguration.IDqdSourceModel model) throws DqdException {
        // get filter combinations used in last processing
        Set<Long> usedFilterCombinations = new HashSet<Long>();
        // With no remaining run the set stays empty, so every active filter of the model is
        // switched off.
        if (lastProcessing != null) {
            List<DqdFactRuleDaoBean> ruleFacts = getFactRuleDao().getByProcessing(lastProcessing);
            for (DqdFactRuleDaoBean ruleFact : ruleFacts) {
                usedFilterCombinations.add(ruleFact.getFilterCombinationId());
            }
        }
        // set obsolete filters as inactive or active
        DqdDatamartFilters filtersDao = getFilters();
        List<DqdFactFilterDaoBean> filters = filtersDao.find(model);
        for (DqdFactFilterDaoBean f : filters) {
            // A filter row's id is matched against the filter combination ids of the rule facts.
            // Only rows whose flag actually changes are written, so an active filter that is still
            // used causes no update.
            if (usedFilterCombinations.contains(f.getId())) {
                if (!f.isActive()) {
                    f.setActive(true);
                    filterWriter.update(f);
                }
            } else {
                if (f.isActive()) {
                    f.setActive(false);
                    filterWriter.update(f);
                }
            }
        }
    }

    private void deleteObsoleteFilterCombinations(IDqdConfiguration.IDqdSystem system) throws DqdException {
        for (IDqdConfiguration.IDqdSourceModel model : system.getModels()) {
            // findObsoleteFilters decides which rows are obsolete; this loop deletes exactly what
            // it returns, one model at a time.
            List<DqdFactFilterDaoBean> obsoleteFilters = filterWriter.findObsoleteFilters(model);
            for (DqdFactFilterDaoBean obsolete : obsoleteFilters) {
                filterWriter.delete(obsolete);
            }
        }
    }
}
