/*
 * Runs one data-quality processing pass over every source model of a system runtime and writes all
 * results through a single datamart write transaction. The constructor builds, for each model, a
 * record holder per entity and a filter-combination map chosen by how many active filters the
 * model has. run() resolves the effective date and opens and prepares the transaction. For each
 * model it then acquires data into the holders, runs the model task, writes results and runs
 * drill-through, committing only if every model finishes and rolling back otherwise. Holders and
 * everything registered with the shared DisposableHolder are released at the end of run whatever
 * the outcome.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqd.commons.IDqdHasher;
import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.DisposableHolder;
import com.garnolor.dqd.commons.io.DqdHybridHasher;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdDrillThrough;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.core.IDqdRunContext;
import com.garnolor.dqd.core.IDqdSystemRtm;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.datamart.DqdWriteProcessingTransaction;
import com.garnolor.dqd.eval.process.DqdRecordHolder;
import com.garnolor.dqd.internal.engine.process.dt.DqdDrillThroughRuntime;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IDqdRunnableProcessing}.
 */
public class DqdProcessing implements IDqdRunnableProcessing {
    
    private final IDqdSystemRtm system;
    private final DqdDatamart datamart;
    private final DqdDrillThroughRuntime drillThrough;
    private final IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider effectiveDateProvider;
    private final IDqdRuntimePreferences preferences;
    /**
     * Copy of the caller's parameters widened to Object values; it stays null when null is passed,
     * and is handed as-is to the effective date provider and to each data source.
     */
    private final Map<String, Object> parameters;
    
    /**
     * Both dates stay null until run() sets them; startDate is taken before the effective date is
     * resolved.
     */
    private Date effectiveDate;
    private Date startDate;
    
    /**
     * Shared registry of disposable resources: every record holder and every hasher from
     * createHasher receives it, and run() drains it with disposeUndisposed at the end.
     */
    private final DisposableHolder disposableHolder = new DisposableHolder();
    /**
     * One holder per entity of every model, created in the constructor; the same holder is written
     * during acquisition and later read by the model task and by drill-through.
     */
    private final Map<DqdModelEntity, DqdRecordHolder> recordHolders = new HashMap<DqdModelEntity, DqdRecordHolder>();
    /**
     * Keyed by the model's configuration object and filled once in the constructor.
     */
    private final Map<IDqdConfiguration.IDqdSourceModel, IDqdFilterCombinationMap> filterCombinationMaps = new HashMap<IDqdConfiguration.IDqdSourceModel, IDqdFilterCombinationMap>();
    
    /**
     * Created at the start of run(); runModel calls it directly, so runModel must only be reached
     * from inside run().
     */
    private DqdWriteProcessingTransaction wpTransaction;
    
    public DqdProcessing(IDqdSystemRtm system, Map<String, String> parameters, DqdDatamart datamart, IDqdDrillThrough drillThrough, IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider effectiveDateProvider, IDqdRuntimePreferences preferences) {
        this.system = system;
        this.parameters = parameters != null ? new HashMap<String, Object>(parameters) : null;
        this.datamart = datamart;
        
        // The caller's drill-through settings are wrapped in a runtime object, whose isEnabled
        // answer is what isDrillThroughEnabled reports.
        this.drillThrough = new DqdDrillThroughRuntime(drillThrough);
        this.effectiveDateProvider = effectiveDateProvider;
        this.preferences = preferences;
        // Holders and filter maps exist before run(), so getRecordHolder and getFilterCombinations
        // can answer for every model right after construction.
        for (IDqdSystemRtm.IDqdSourceModelRtm model : system.getModels()) {
            IDqdConfiguration.IDqdSourceModel modelCfg = model.getConfig();
            prepareHolders(modelCfg);
            filterCombinationMaps.put(modelCfg, createFilterCombinationMap(modelCfg));
        }
    }
    
    private void prepareHolders(IDqdConfiguration.IDqdSourceModel model) {
        for (DqdModelEntity entity : model.getEntities()) {
            DqdRecordHolder holder = new DqdRecordHolder(getRecordFormat(entity), disposableHolder);
            recordHolders.put(entity, holder);
        }
    }
    
    /**
     * Picks the map by active filter count: zero filters share one combination, one filter keys by
     * that column's value, two or more key by the list of values. Every combination is built with
     * the central entity's rule instances and aggregation count.
     */
    private IDqdFilterCombinationMap createFilterCombinationMap(IDqdConfiguration.IDqdSourceModel model) {
        DqdProcRecordFormat ceFormat = getRecordFormat(model.getCentralEntity());
        IDqdRule.IDqdRuleInstance[] ruleInstances = ceFormat.getRuleInstanceList();
        int aggregationCount = ceFormat.getAggregationCount();
        DqdFilterCombinationCreator creator = new DqdFilterCombinationCreator(ruleInstances, aggregationCount);
        
        List<String> filterColumns = new ArrayList<String>();
        for (DqdFilter f : model.getActiveFilters()) {
            filterColumns.add(f.getColumn().getName());
        }
        if (filterColumns.size() == 0)
            return new NoFilterCombinationMap(creator);
        if (filterColumns.size() == 1)
            return new SingleFilterCombinationMap(filterColumns.get(0), ceFormat, creator);
        return new MultiFilterCombinationMap(filterColumns, ceFormat, creator);
    }
    
    @Override
    public Date getEffectiveDate() {
        return effectiveDate;
    }
    
    @Override
    public Date getStartDate() {
        return startDate;
    }
    
    @Override
    public IDqdRuntimePreferences getPreferences() {
        return preferences;
    }
    
    @Override
    public IDqdRecordHolder getRecordHolder(DqdModelEntity entity) {
        // Returns null for an entity that belongs to none of the system's models.
        return recordHolders.get(entity);
    }
    
    @Override
    public DqdProcRecordFormat getRecordFormat(DqdModelEntity entity) {
        return system.getEntityFormat(entity);
    }
    
    @Override
    public IDqdFilterCombinationMap getFilterCombinations(IDqdConfiguration.IDqdSourceModel model) {
        return filterCombinationMaps.get(model);
    }
    
    @Override
    public void setFilterCombinations(IDqdConfiguration.IDqdSourceModel model, IDqdFilterCombinationMap filterCombination) {
    }
    
    @Override
    public boolean isDrillThroughEnabled() {
        return drillThrough.isEnabled();
    }
    
    /**
     * The hasher gets the entity's record serializer and the shared disposableHolder, so its
     * resources are released at the end of run(). The cast through a wildcard type converts
     * DqdHybridHasher to the generic interface type and is unchecked.
     */
    @SuppressWarnings("unchecked")
    public IDqdHasher<Object, IDqdProcRecord> createHasher(DqdModelEntity entity, ISerializer keySerializer) throws DqdException {
        DqdProcRecordFormat format = getRecordFormat(entity);
        return (IDqdHasher<Object, IDqdProcRecord>) (IDqdHasher<?, ?>) new DqdHybridHasher(disposableHolder, keySerializer, format.getSerializer());
    }
    
    @Override
    public void run(IDqdProcessingReporter progressReporter) throws DqdException {
        boolean ok = false;
        // Set before the try, so getStartDate reports the attempt even when resolving the
        // effective date fails.
        startDate = new Date();
        try {
            effectiveDate = effectiveDateProvider.getEffectiveDate(system.getConfig(), parameters);
            // When the provider returns null, the run falls back to the current time.
            if (effectiveDate == null)
                effectiveDate = new Date();
            wpTransaction = datamart.createWriteProcessingTransaction();
            wpTransaction.prepare(this, system.getConfig());
            // One empty run context is shared by every model's data source and drill-through in
            // this run.
            IDqdRunContext runContext = new IDqdRunContext() {};
            
            // Models run in the order getModels returns them, each under its own reporter subtask.
            for (IDqdSystemRtm.IDqdSourceModelRtm model : system.getModels()) {
                IDqdProcessingReporter prModel = progressReporter.createSubtask("Source model " + model.getCode());
                prModel.taskStarted();
                runModel(runContext, model, prModel);
                prModel.taskFinished();
            }
            // Commit happens once, after all models. ok is set only after commit returns, so a
            // failure in any model or in commit itself leads to rollback.
            wpTransaction.commit();
            ok = true;
        } finally {
            // Rollback failures are printed and swallowed, so the exception that caused the
            // failure is the one that propagates.
            if (wpTransaction != null && !ok) {
                try {
                    wpTransaction.rollback();
                } catch (Throwable t) {
                    System.err.println("Error rollbacking transaction:");
                    t.printStackTrace();
                }
            }
            
            // Each holder is disposed on its own and errors are only printed, so one failing
            // holder does not stop the others or the final disposeUndisposed.
            for (DqdRecordHolder rh : recordHolders.values()) {
                try {
                    rh.dispose();
                } catch (Throwable t) {
                    System.err.println("Error disposing DqdRecordHolder:");
                    t.printStackTrace();
                }
            }
            // Releases whatever is still registered in the shared holder, such as hasher
            // resources.
            disposableHolder.disposeUndisposed();
        }
    }
    
    /**
     * Four phases run in fixed order: acquisition fills the entity holders through writers, the
     * model task reads them, the transaction writes the processing results, and drill-through
     * reads the same holders again with the model's data output.
     */
    private void runModel(IDqdRunContext runContext, IDqdSystemRtm.IDqdSourceModelRtm model, IDqdProcessingReporter progressReporter) throws DqdException {
        IDqdConfiguration.IDqdSourceModel modelCfg = model.getConfig();
        IDqdProcessingReporter pr = progressReporter.createSubtask("Data Acquisition");
        pr.taskStarted();
        IDqdHolderProviderRtm dataSource = model.getDataSource();
        TheConsumerHolderProvider consumerProvider = new TheConsumerHolderProvider(modelCfg);
        dataSource.run(runContext, consumerProvider, parameters, pr);
        // All writers are closed before the task reads the holders, and the task gets a plain
        // holder provider rather than the one that issues writers.
        consumerProvider.close();
        pr.taskFinished();
        TheRecordHolderProvider holderProvider = new TheRecordHolderProvider(modelCfg);
        model.getTask().run(this, holderProvider, progressReporter);
        pr = progressReporter.createSubtask("CommittingResults");
        pr.taskStarted();
        // Results are written per model against the main dimension of the model's system
        // configuration.
        wpTransaction.writeProcessing(this, modelCfg, modelCfg.getSystem().getConfiguration().getMainDimension(), pr);
        pr.taskFinished();
        pr = progressReporter.createSubtask("DrillThrough");
        pr.taskStarted();
        // Drill-through gets its writer from the same transaction, so its output is committed or
        // rolled back together with the processing results.
        drillThrough.run(this, holderProvider, modelCfg, model.getDataOutput(), runContext, wpTransaction.createDrillThroughWriter(modelCfg), pr);
        pr.taskFinished();
    }

    /**
     * Disposes the underlying system runtime.
     */
    @Override
    public void dispose() {
        system.dispose();
    }
    
    /**
     * Gives access to the holders of one model; entity names are resolved only within that model's
     * configuration.
     */
    private class TheRecordHolderProvider implements IDqdHolderProvider {
        private final IDqdConfiguration.IDqdSourceModel model;
        
        private TheRecordHolderProvider(IDqdConfiguration.IDqdSourceModel model) {
            this.model = model;
        }
        
        protected DqdRecordHolder getRecordHolder(DqdModelEntity entity) {
            return recordHolders.get(entity);
        }
        
        @Override
        public IDqdHolder getHolder(DqdModelEntity entity) throws DqdException {
            return getRecordHolder(entity);
        }
        
        @Override
        public IDqdHolder getHolder(String id) throws DqdException {
            DqdModelEntity entity = model.getEntityByName(id);
            if (entity == null)
                throw new DqdException(MessageFormat.format("Unknown entity {0} requested in {1}", id, getClass().getSimpleName()));
            // getHolder(entity) dispatches dynamically, so in TheConsumerHolderProvider a lookup
            // by name also yields a writer.
            return getHolder(entity);
        }
    }
    
    /**
     * Hands out writers during acquisition and keeps each one, so close() can finish them all once
     * the data source returns.
     */
    private class TheConsumerHolderProvider extends TheRecordHolderProvider {
        private final Map<DqdModelEntity, TheRecordConsumer> writers = new HashMap<DqdModelEntity, TheRecordConsumer>();
        
        private TheConsumerHolderProvider(IDqdConfiguration.IDqdSourceModel model) {
            super(model);
        }
        
        @Override
        public IDqdHolder getHolder(DqdModelEntity entity) throws DqdException {
            // A second request for the same entity throws, so each entity has at most one writer
            // per acquisition.
            if (writers.containsKey(entity))
                throw new DqdException(MessageFormat.format("Duplicate request of writer for entity {0} in {1}", entity.getId(), getClass().getSimpleName()));
            DqdRecordHolder holder = getRecordHolder(entity);
            TheRecordConsumer out = new TheRecordConsumer(holder.getFormat(), holder.createWriter());
            writers.put(entity, out);
            return out;
        }
        
        /**
         * The map is cleared only after every writer in it has closed.
         */
        private void close() throws DqdException {
            for (TheRecordConsumer cons : writers.values()) {
                cons.close();
            }
            writers.clear();
        }
    }
    
    /**
     * Adapts a holder writer to the consumer interface the data source fills, reporting the count
     * of records the writer has written.
     */
    private static class TheRecordConsumer implements IDqdHolder.IDqdRecordConsumer {
        private final DqdProcRecordFormat format;
        private final IDqdRecordHolder.IDqdRecordWriter writer;
        
        private TheRecordConsumer(DqdProcRecordFormat format, IDqdRecordHolder.IDqdRecordWriter writer) throws DqdException {
            this.format = format;
            this.writer = writer;
        }
        
        @Override
        public DqdProcRecordFormat getFormat() {
            return format;
        }
        
        @Override
        public void addRecord(IDqdProcRecord rec) {
            // addRecord throws no checked exception here, so a DqdException from the writer is
            // rethrown inside a RuntimeException with its cause kept.
            try {
                writer.addRecord(rec);
            } catch (DqdException e) {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public long getRecordCount() {
            return writer.getWrittenRecordCount();
        }
        
        private void close() throws DqdException {
            writer.close();
        }
    }
    
    /**
     * Creator of {@link DqdFilterCombination} objects.
     */
    public static class DqdFilterCombinationCreator {
        /**
         * Every combination created here shares this same array and count.
         */
        private final IDqdRule.IDqdRuleInstance[] ruleInstances;
        private final int aggregationCount;
        
        public DqdFilterCombinationCreator(IDqdRule.IDqdRuleInstance[] ruleInstances, int aggregationCount) {
            this.ruleInstances = ruleInstances;
            this.aggregationCount = aggregationCount;
        }
        
        /**
         * Each call returns a new combination; the maps call it once per distinct key and again
         * for each parent.
         */
        public DqdFilterCombination create() {
            return new DqdFilterCombination(ruleInstances, aggregationCount);
        }
    }
    
    /**
     * Filter combination map that contains only one, always the same {@link DqdFilterCombination}.
     */
    public static class NoFilterCombinationMap implements IDqdFilterCombinationMap {
        private final DqdFilterCombination filterCombination;
        
        public NoFilterCombinationMap(DqdFilterCombinationCreator creator) {
            this.filterCombination = creator.create();
        }
        
        @Override
        public IDqdFilterCombination getForRecord(IDqdProcRecord record) {
            return filterCombination;
        }
        
        @Override
        public Map<Object[], IDqdFilterCombination> getAll() {
            // The only key is an empty array, matching zero filter columns.
            Object[] key = new Object[0];
            Map<Object[], IDqdFilterCombination> allFCs = new HashMap<Object[], IDqdFilterCombination>();
            allFCs.put(key, filterCombination);
            return allFCs;
        }
        
        @Override
        public long size() {
            return 1;
        }
        
        /**
         * Nothing to do: with no filters there is no parent level.
         */
        @Override
        public void computeParents() {
        }
    }
    
    /**
     * Map that contains {@link IDqdFilterCombination} instances for combinations of values
     * of one filter.
     */
    public static class SingleFilterCombinationMap implements IDqdFilterCombinationMap {
        private final DqdFilterCombinationCreator creator;
        /**
         * Keys are the raw filter-column values; a null value becomes its own key.
         */
        private final Map<Object, DqdFilterCombination> filterCombinations = new HashMap<Object, DqdFilterCombination>();
        private final DqdProcRecordFormat.ColumnBinding binding;
        
        public SingleFilterCombinationMap(String filterColumn, DqdProcRecordFormat format, DqdFilterCombinationCreator creator) {
            this.creator = creator;
            this.binding = format.createColumnBinding(filterColumn);
        }
        
        @Override
        public IDqdFilterCombination getForRecord(IDqdProcRecord record) {
            // A combination is created the first time a value is seen; records with values A, B, A
            // produce two entries.
            Object key = binding.getValue(record);
            DqdFilterCombination fc = filterCombinations.get(key);
            if (fc == null) {
                fc = creator.create();
                filterCombinations.put(key, fc);
            }
            return fc;
        }
        
        @Override
        public Map<Object[], IDqdFilterCombination> getAll() {
            // Before any record arrived, a fresh empty combination under "#ALL#" is returned; it
            // is not stored, so size() stays 0.
            if (filterCombinations.size() == 0)
                return Collections.singletonMap(new Object[] { "#ALL#" }, creator.create());
            
            Map<Object[], IDqdFilterCombination> allFCs = new HashMap<Object[], IDqdFilterCombination>();
            for (Map.Entry<Object, DqdFilterCombination> entry : filterCombinations.entrySet()) {
                // Each value is wrapped in a one-element array. Arrays compare by identity, so the
                // returned map is for iterating, since a lookup with a new array finds nothing.
                Object[] key = new Object[] { entry.getKey() };
                allFCs.put(key, entry.getValue());
            }
            return allFCs;
        }
        
        @Override
        public long size() {
            // Counts the distinct values seen, plus the "#ALL#" entry once computeParents has run.
            return filterCombinations.size();
        }
        
        @Override
        public void computeParents() {
            // One parent aggregates every value's results: combinations for A and B both get it as
            // their only parent, and it receives both sets of results.
            DqdFilterCombination fc = creator.create();
            IDqdFilterCombination[] parents = { fc };
            String key;
            for (Map.Entry<Object, DqdFilterCombination> entry : filterCombinations.entrySet()) {
                fc.addResults(entry.getValue());
                entry.getValue().setParents(parents);
            }
            
            // The total is stored under "#ALL#" after the loop, so the map is not modified during
            // iteration and the total does not become its own child.
            key = "#ALL#";
            
            filterCombinations.put(key, fc);
        }
    }
    
    /**
     * Map that contains {@link IDqdFilterCombination} instances for combinations of values of two or more filters.
     */
    public static class MultiFilterCombinationMap implements IDqdFilterCombinationMap {
        private final DqdFilterCombinationCreator creator;
        private final Map<ListKey, DqdFilterCombination> filterCombinations = new HashMap<ListKey, DqdFilterCombination>();
        private final String[] filterColumns;
        private final DqdProcRecordFormat.ColumnBinding[] bindings;
        private final DqdListKeyParentGenerator parentKeyGenerator;
        
        public MultiFilterCombinationMap(List<String> filterColumns, DqdProcRecordFormat format, DqdFilterCombinationCreator creator) {
            this.creator = creator;
            
            this.filterColumns = filterColumns.toArray(new String[filterColumns.size()]);
            this.bindings = new DqdProcRecordFormat.ColumnBinding[filterColumns.size()];
            for (int i = 0; i < bindings.length; i++)
                this.bindings[i] = format.createColumnBinding(this.filterColumns[i]);
            
            // The generator precomputes the 2^n - 1 wildcard patterns for n filter columns.
            this.parentKeyGenerator = new DqdListKeyParentGenerator(filterColumns.size());
        }
        
        @Override
        public IDqdFilterCombination getForRecord(IDqdProcRecord record) {
            // Values are read in filter column order, so position i of every key belongs to
            // filterColumns[i].
            Object[] keys = new Object[filterColumns.length];
            for (int i = 0; i < filterColumns.length; i++)
                keys[i] = bindings[i].getValue(record);
            
            ListKey key = new ListKey(keys);
            DqdFilterCombination fc = filterCombinations.get(key);
            if (fc == null) {
                fc = creator.create();
                filterCombinations.put(key, fc);
            }
            return fc;
        }
        
        @Override
        public Map<Object[], IDqdFilterCombination> getAll() {
            if (filterCombinations.size() == 0) {
                Object[] keys = new Object[filterColumns.length];
                // With no records yet, a fresh combination under an all-"#ALL#" key, one entry per
                // filter column, is returned without being stored.
                Arrays.fill(keys, "#ALL#");
                return Collections.singletonMap(keys, creator.create());
            }
            
            Map<Object[], IDqdFilterCombination> allFCs = new HashMap<Object[], IDqdFilterCombination>();
            for (Map.Entry<ListKey, DqdFilterCombination> entry : filterCombinations.entrySet()) {
                // Each stored ListKey's own array is reused as the key.
                allFCs.put(entry.getKey().getKeys(), entry.getValue());
            }
            return allFCs;
        }
        
        @Override
        public long size() {
            return filterCombinations.size();
        }
        
        @Override
        public void computeParents() {
            // Parents are collected in a separate map and merged after the loop, because adding to
            // filterCombinations while iterating it would throw ConcurrentModificationException.
            Map<ListKey, DqdFilterCombination> allParents = new HashMap<ListKey, DqdFilterCombination>();
            for (Map.Entry<ListKey, DqdFilterCombination> entry : filterCombinations.entrySet()) {
                // Each leaf feeds every one of its parents. With two filters, leaves (a,x) and
                // (b,x) both add into (#ALL#,x) and (#ALL#,#ALL#), while (a,#ALL#) receives only
                // the first.
                ListKey[] parentKeys = parentKeyGenerator.generateParents(entry.getKey());
                IDqdFilterCombination[] parents = new IDqdFilterCombination[parentKeys.length];
                for (int i = 0; i < parentKeys.length; i++) {
                    DqdFilterCombination fc = allParents.get(parentKeys[i]);
                    if (fc == null) {
                        fc = creator.create();
                        allParents.put(parentKeys[i], fc);
                    }
                    fc.addResults(entry.getValue());
                    parents[i] = fc;
                }
                // The parents array follows the generator's pattern order.
                entry.getValue().setParents(parents);
            }
            filterCombinations.putAll(allParents);
        }
        
        /**
         * Turns a key of n values into its 2^n - 1 generalizations, each replacing a non-empty
         * subset of positions with "#ALL#".
         */
        private static class DqdListKeyParentGenerator {
            private final int size;
            private final int parentCount;
            private final boolean[][] parentKeyBitmap;
            
            public DqdListKeyParentGenerator(int size) {
                this.size = size;
                // For size 2 this gives 3 patterns; Math.pow returns a double, hence the cast.
                parentCount = (int) Math.pow(2, size) - 1;
                parentKeyBitmap = new boolean[parentCount][];
                boolean[] bitmap = new boolean[size];
                // Starting from all false, the increments yield each non-empty pattern once and
                // end with all true; for size 2 they give [F,T], [T,F], [T,T].
                for (int i = 0; i < parentCount; i++) {
                    bitmap = next(bitmap);
                    parentKeyBitmap[i] = bitmap;
                }
            }
            
            /**
             * Binary increment with the last index as least significant bit: trailing trues become
             * false and the next false becomes true. It works on a copy, so patterns already
             * stored are never changed.
             */
            private static boolean[] next(boolean[] value) {
                boolean[] result = Arrays.copyOf(value, value.length);
                int i;
                for (i = result.length - 1; i >= 0 && result[i]; i--)
                    result[i] = false;
                // If every entry was true the result wraps to all false; the constructor stops
                // before reaching that case.
                if (i >= 0)
                    result[i] = true;
                return result;
            }
            
            private ListKey[] generateParents(ListKey key) {
                ListKey[] parents = new ListKey[parentCount];
                for (int i = 0; i < parentCount; i++) {
                    // The key's array is cloned for each pattern, so neither the original key nor
                    // earlier parents are altered.
                    Object[] kidKeys = key.getKeys().clone();
                    for (int j = 0; j < size; j++)
                        if (parentKeyBitmap[i][j])
                            kidKeys[j] = "#ALL#";
                    ListKey parent = new ListKey(kidKeys);
                    parents[i] = parent;
                }
                return parents;
            }
        }
    }
}
