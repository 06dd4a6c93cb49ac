/*
 * Exports every central-entity record to one delimited text dataset through the Hadoop new-API
 * output path. The constructor fixes where the output goes. If the output directory is local, it
 * is registered with the file sync context and its shared path is kept; otherwise the path is
 * resolved on each run through the directory resource. `runFullOutput` builds a row schema, points
 * the job configuration at the target and deletes any existing output. It then maps each record to
 * a `RecordWritable` and saves. Two nested functions build semicolon-joined lines and add a header
 * to the first partition.
 */
package com.garnolor.dqd.spark.engine.process.dt;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.util.DataTypeUtil;
import com.garnolor.dqc.commons.util.collections.IConfigStore;
import com.garnolor.dqc.hadoop.HadoopConfigStore;
import com.garnolor.dqc.hadoop.data.ColumnSchema;
import com.garnolor.dqc.hadoop.data.DqcOutputFormat;
import com.garnolor.dqc.hadoop.data.RecordWritable;
import com.garnolor.dqc.hadoop.data.RowSchema;
import com.garnolor.dqc.hadoop.sync.FileSyncContext;
import com.garnolor.dqc.resources.ILocalResource;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.hadoop.IHadoopResourceHelper;
import com.garnolor.dqc.tasks.common.spark.IPair;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqc.tasks.common.spark.IRddFunction2;
import com.garnolor.dqc.tasks.common.spark.IRddPairFunction;
import com.garnolor.dqc.tasks.common.spark.Pair;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.dt.DqdDtFileNameProvider;
import com.garnolor.dqd.internal.engine.process.dt.DqdDtFullOuput;
import com.garnolor.dqd.spark.engine.IDqdSparkRunContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;

public class DqdSparkFullOutputRuntime {
    private final IResource outputDirectory;
    private final DqdDtFileNameProvider fileNameProvider;
    private final Path sharedLocalOutputPath;


    /**
     * The sync context is told to update the local directory before its shared path is taken. When
     * the directory is not local, `sharedLocalOutputPath` stays null and selects the
     * resource-based branch in `runFullOutput`.
     */
    public DqdSparkFullOutputRuntime(DqdDtFullOuput fullOutput, FileSyncContext fsc) {
        outputDirectory = fullOutput.getOutputDirectory();
        fileNameProvider = fullOutput.getFileNameProvider();
        ILocalResource lr = outputDirectory.adaptTo(ILocalResource.class);
        if (lr != null) {
            File file = lr.getFile();
            fsc.addUpdate(file);
            sharedLocalOutputPath = fsc.getSharedPath(file);
        } else {
            sharedLocalOutputPath = null;
        }
    }

    public void runFullOutput(IDqdSparkRunContext runContext, IRdd<IDqdProcRecord> centralEntityRdd, DqdProcRecordFormat centralEntityRecordFmt, IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model, IDqdProcessingReporter progressReporter) throws DqdException {
        //prepare output format
        RowSchema schema = new RowSchema();
        // Text layout: UTF-8, CRLF line ends, ';' between fields, '"' around strings with
        // backslash escapes, variable-width fields and one header line.
        schema.setEncoding("UTF-8");
        schema.setLineSeparator("\r\n");
        schema.setFieldSeparator(";");
        schema.setStringQualifier("\"");
        schema.setStringQualifierEscapeSequence("\\");
        schema.setEscapeSequence("\\");
        schema.setFixedSizes(false);
        schema.setHeaderLines(1);

        // Column order here must match the order `Convert2Writable` fills each row: data columns
        // first, then one column per rule instance, then one per aggregation.
        String[] colNames = centralEntityRecordFmt.getColumnNameList();
        Collection<ColumnSchema> cols = new ArrayList<ColumnSchema>(colNames.length);
        for (String colName : colNames) {
            ColumnSchema cs = new ColumnSchema();
            cs.setName(colName);
            cs.setType(DataTypeUtil.toDataType(centralEntityRecordFmt.getColumnType(colName)));
            cols.add(cs);
        }
        IDqdRule.IDqdRuleInstance[] ruleInstances = centralEntityRecordFmt.getRuleInstanceList();
        // `ruleConverters[i]` belongs to `ruleInstances[i]`, so index i also matches
        // `getRuleResults()[i]` in each record.
        IDqdRuleResultConvertor[] ruleConverters = new IDqdRuleResultConvertor[ruleInstances.length];
        for (int i = 0; i < ruleInstances.length; i++) {
            ruleConverters[i] = centralEntityRecordFmt.getResultConvertor(ruleInstances[i]);
            ColumnSchema cs = new ColumnSchema();
            cs.setName(ruleInstances[i].getCode());
            // Rule results are written as text produced by their converter, not as the raw int
            // codes.
            cs.setType(DataTypeUtil.toDataType(DataTypeEnum.STRING));
            cols.add(cs);
        }
        DqdAggregation[] aggregations = centralEntityRecordFmt.getAggregationList();
        for (DqdAggregation agg : aggregations) {
            ColumnSchema cs = new ColumnSchema();
            cs.setName(agg.getCode());
            cs.setType(DataTypeUtil.toDataType(DataTypeEnum.BOOLEAN));
            cols.add(cs);
        }
        schema.setColumns(cols.toArray(new ColumnSchema[cols.size()]));

        // The job configuration is mutated below and then handed to the save call, so every
        // setting must be applied before the last line.
        Job job = runContext.getJob();
        Configuration conf = job.getConfiguration();
        String fileName = fileNameProvider.getFileName(processing, model);
        Path outputPath;
        if (sharedLocalOutputPath != null) {
            // Local case: the file is written straight into the shared copy of the output
            // directory.
            outputPath = new Path(sharedLocalOutputPath, fileName);
        } else {
            IResource outputRes = outputDirectory.getChildResource(fileName);
            IHadoopResourceHelper helper = outputRes.adaptTo(IHadoopResourceHelper.class);
            if (helper != null) {
                // The helper writes its own settings into the job configuration, so the later
                // delete and save reach the file system with them.
                IConfigStore confStore = new HadoopConfigStore(conf);
                helper.updateConfiguration(confStore);
                outputPath = new Path(helper.getHadoopPath());
            } else {
                outputPath = new Path(outputRes.getAbsolutePath());
            }
        }
        job.setOutputFormatClass(DqcOutputFormat.class);
        DqcOutputFormat.setSchema(conf, schema, null);
        DqcOutputFormat.setSaveMetadata(conf, true); //TODO do we want to store a metadata file?
        // The schema, metadata flag and output path are set on the same configuration the save
        // call reads.
        DqcOutputFormat.setOutputPath(job, outputPath);
        //delete if exists
        try {
            // The delete is recursive. Hadoop's `delete` returns false without throwing when the
            // path is missing, so a first run passes. Only an `IOException` stops the export.
            FileSystem fs = outputPath.getFileSystem(conf);
            fs.delete(outputPath, true);
        } catch (IOException e) {
            throw new DqdException("Unable to delete output " + outputPath, e);
        }
        // Keys are `NullWritable`; the whole row travels in the `RecordWritable` value.
        centralEntityRdd.mapToPair(new Convert2Writable(colNames.length, ruleConverters, aggregations.length)).toRdd().saveAsNewAPIHadoopDataset(conf);
    }

    /**
     * Flattens one record into an `Object[]` of `totLen` cells. With 3 data columns, 2 rules and 1
     * aggregation, `totLen` is 6: cells 0–2 hold values, 3–4 converted rule results and 5 the
     * aggregation boolean.
     */
    private static class Convert2Writable implements IRddPairFunction<IDqdProcRecord, NullWritable, RecordWritable> {
        private final static NullWritable NW = NullWritable.get();
        private final int dataLen;
        private final IDqdRuleResultConvertor[] ruleConverters;
        private final int totLen;

        private Convert2Writable(int dataLen, IDqdRuleResultConvertor[] ruleConverters, int aggLen) {
            this.dataLen = dataLen;
            this.ruleConverters = ruleConverters;
            this.totLen = dataLen + ruleConverters.length + aggLen;
        }

        @Override
        public IPair<NullWritable,RecordWritable> call(IDqdProcRecord rec) throws Exception {
            Object[] data = new Object[totLen];
            // Copies only the first `dataLen` values; the record must hold at least that many or
            // `arraycopy` throws.
            System.arraycopy(rec.getValues(), 0, data, 0, dataLen);
            int p = dataLen;
            //convert rule results
            int[] rr = rec.getRuleResults();
            // `p` advances one cell per rule, so rule cells directly follow the data cells.
            for (int i = 0; i < ruleConverters.length; i++) {
                data[p++] = ruleConverters[i].convert(rr[i]);
            }
            //convert aggregation results
            for (Boolean aggRes : rec.getAggResults()) {
                data[p++] = aggRes;
            }


            return new Pair<NullWritable, RecordWritable>(NW, new RecordWritable(data));
        }
    }


    /**
     * Joins a record into one line. Null values become empty fields, rule results pass through
     * their converters and aggregations use `toString`. For values [a, null, 5], one rule
     * converted to OK and aggregation true, the builder holds ";a;;5;OK;true" and returns
     * "a;;5;OK;true".
     */
    private static final class FunctionImplementation implements IRddFunction<IDqdProcRecord,String> {
        private final IDqdRuleResultConvertor[] ruleConverters;

        private FunctionImplementation(IDqdRuleResultConvertor[] ruleConverters) {
            this.ruleConverters = ruleConverters;
        }

        public String call(IDqdProcRecord record) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (Object value : record.getValues()) {
                sb.append(";");
                if (value != null)
                    sb.append(value.toString());
                //TODO escape ; in value
            }
            int[] rr = record.getRuleResults();
            // Loops over the record's rule results, so `ruleConverters` must have at least that
            // many entries.
            for (int i = 0; i < rr.length; i++) {
                sb.append(";").append(ruleConverters[i].convert(rr[i]));
            }
            for (Boolean agg : record.getAggResults()) {
                sb.append(";").append(agg.toString());
            }
            //skip first character
            return sb.substring(1);
        }
    }

    /**
     * Per-partition function: partition 0 gets `header` as its first line; every other partition
     * is returned unchanged, so the header appears once in the combined output.
     */
    private static final class Function2Implementation implements IRddFunction2<Integer,Iterator<String>,Iterator<String>> {
        private final String header;

        private Function2Implementation(String header) {
            this.header = header;
        }

        public Iterator<String> call(Integer partitionIdx, final Iterator<String> lines) throws Exception {
            //add header to the 1st partition
            if (partitionIdx == 0) {
                return new Iterator<String>() {
                    // `next` holds the header until it is consumed; null then means "read from
                    // lines". A null header therefore yields just the lines.
                    private String next = header;

                    public boolean hasNext() {
                        return next != null || lines.hasNext();
                    }

                    public String next() {
                        if (next != null) {
                            String returnNext = next;
                            next = null;
                            return returnNext;
                        } else {
                            return lines.next();
                        }
                    }

                    // Read-only iterator; removal is not supported.
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            } else {
                return lines;
            }
        }
    }


}
