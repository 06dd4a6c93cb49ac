// Stand-in for the host platform: plan step "csvReader"; reads a ";"-separated UTF-8 file whose
// first line names the columns, and casts the values of the declared columns to their types.
package com.garnolor.dqc.processor.internal.plan;

import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.tasks.common.column.ColumnDef;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class CsvReaderStep extends CsvFileStep {
    private final ColumnDef[] columns;

    public CsvReaderStep(PlanModel model, Element element) {
        super(model, element);
        this.columns = readColumns();
    }

    @Override
    protected boolean needsInput() {
        return false;
    }

    @Override
    protected void link(IRecordFormat input) {
        checkFile();
        format = formatOf(new ColumnInfo[0], columns);
    }

    @Override
    public StepInstance createInstance() {
        return new StepInstance() {
            @Override
            public List<IRecord> process(List<IRecord> input, RunContext ctx) throws Exception {
                File f = model.resolveFile(substitute(file, ctx));
                List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                List<IRecord> out = new ArrayList<>();
                if (lines.isEmpty()) {
                    return out;
                }
                List<String> header = Arrays.asList(split(lines.get(0)));
                int[] idx = new int[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    idx[i] = header.indexOf(columns[i].getName());
                    if (idx[i] < 0) {
                        throw new IllegalArgumentException("File " + f + " has no column " + columns[i].getName());
                    }
                }
                for (String line : lines.subList(1, lines.size())) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    String[] fields = split(line);
                    IRecord rec = new PlanRecord(format, null);
                    for (int i = 0; i < columns.length; i++) {
                        rec.internalSet(i, convert(idx[i] < fields.length ? fields[idx[i]] : null, columns[i].getType()));
                    }
                    out.add(rec);
                }
                return out;
            }
        };
    }

    private static String[] split(String line) {
        String[] fields = line.split(";", -1);
        for (int i = 0; i < fields.length; i++) {
            String v = fields[i];
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                fields[i] = v.substring(1, v.length() - 1).replace("\\\"", "\"");
            }
        }
        return fields;
    }
}
