// Stand-in for the host platform: Hadoop output format writing rows as delimited text after the
// RowSchema set in the job configuration. Each task writes a part file; the first one starts with
// the header line (names qualified), so the parts read in order make one file. String values are
// qualified, with the escape sequence before itself and before the qualifier; null is an empty
// field. With metadata on, the first task also writes "_metadata" (one "name;TYPE" line per column).
package com.garnolor.dqc.hadoop.data;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.io.parse.IParseStrategy;
import com.garnolor.dqc.tasks.common.parse.DataFormatParameters;
import com.garnolor.dqc.tasks.common.parse.DataFormatParametersUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class DqcOutputFormat extends FileOutputFormat<NullWritable, RecordWritable> {

    private static final String P = "dqc.output.";

    public static void setSchema(Configuration conf, RowSchema schema, DataFormatParameters formats) {
        conf.set(P + "encoding", schema.getEncoding());
        conf.set(P + "lineSeparator", schema.getLineSeparator());
        conf.set(P + "fieldSeparator", schema.getFieldSeparator());
        conf.set(P + "qualifier", schema.getStringQualifier());
        conf.set(P + "qualifierEscape", schema.getStringQualifierEscapeSequence());
        conf.set(P + "escape", schema.getEscapeSequence());
        conf.setBoolean(P + "fixedSizes", schema.isFixedSizes());
        conf.setInt(P + "headerLines", schema.getHeaderLines());
        ColumnSchema[] cols = schema.getColumns();
        conf.setInt(P + "columns", cols.length);
        for (int i = 0; i < cols.length; i++) {
            conf.set(P + "column." + i + ".name", cols[i].getName());
            conf.set(P + "column." + i + ".type", cols[i].getType().name());
        }
        DataFormatParameters f = formats != null ? formats : new DataFormatParameters();
        conf.set(P + "dateTimeFormat", f.getDateTimeFormat());
        conf.set(P + "dayFormat", f.getDayFormat());
    }

    public static void setSaveMetadata(Configuration conf, boolean save) {
        conf.setBoolean(P + "metadata", save);
    }

    @Override
    public RecordWriter<NullWritable, RecordWritable> getRecordWriter(TaskAttemptContext ctx) throws IOException {
        final Configuration conf = ctx.getConfiguration();
        if (conf.getBoolean(P + "fixedSizes", false))
            throw new IOException("Fixed-size rows are not supported");
        final String lineSep = conf.get(P + "lineSeparator");
        final String fieldSep = conf.get(P + "fieldSeparator");
        final String qualifier = conf.get(P + "qualifier");
        final String qualifierEscape = conf.get(P + "qualifierEscape");
        final String escape = conf.get(P + "escape");
        final int n = conf.getInt(P + "columns", 0);
        final String[] names = new String[n];
        final DataType[] types = new DataType[n];
        final IParseStrategy[] formats = new IParseStrategy[n];
        DataFormatParameters dfp = new DataFormatParameters();
        dfp.setDateTimeFormat(conf.get(P + "dateTimeFormat"));
        dfp.setDayFormat(conf.get(P + "dayFormat"));
        for (int i = 0; i < n; i++) {
            names[i] = conf.get(P + "column." + i + ".name");
            types[i] = DataType.valueOf(conf.get(P + "column." + i + ".type"));
            formats[i] = DataFormatParametersUtils.getParseStrategy(types[i].toEnum(), dfp, false);
        }

        Path file = getDefaultWorkFile(ctx, ".csv");
        FileSystem fs = file.getFileSystem(conf);
        Charset cs = Charset.forName(conf.get(P + "encoding"));
        final Writer w = new BufferedWriter(new OutputStreamWriter(fs.create(file, false), cs));
        if (ctx.getTaskAttemptID().getTaskID().getId() == 0) {
            if (conf.getInt(P + "headerLines", 0) > 0) {
                for (int i = 0; i < n; i++) {
                    w.write((i > 0 ? fieldSep : "") + qualify(names[i], qualifier, qualifierEscape, escape));
                }
                w.write(lineSep);
            }
            if (conf.getBoolean(P + "metadata", false)) {
                try (Writer mw = new OutputStreamWriter(fs.create(new Path(file.getParent(), "_metadata"), false), cs)) {
                    for (int i = 0; i < n; i++) {
                        mw.write(names[i] + ";" + types[i].name() + "\n");
                    }
                }
            }
        }
        return new RecordWriter<NullWritable, RecordWritable>() {
            @Override
            public void write(NullWritable key, RecordWritable value) throws IOException {
                Object[] values = value.getValues();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    if (i > 0)
                        sb.append(fieldSep);
                    Object v = values[i];
                    if (v == null)
                        continue;
                    String s = formats[i].format(v);
                    sb.append(types[i].toEnum() == DataTypeEnum.STRING ? qualify(s, qualifier, qualifierEscape, escape) : s);
                }
                w.write(sb.append(lineSep).toString());
            }

            @Override
            public void close(TaskAttemptContext context) throws IOException {
                w.close();
            }
        };
    }

    private static String qualify(String s, String qualifier, String qualifierEscape, String escape) {
        String t = escape.isEmpty() ? s : s.replace(escape, escape + escape);
        return qualifier + t.replace(qualifier, qualifierEscape + qualifier) + qualifier;
    }
}
