// Stand-in for the host platform: plan step "csvWriter"; writes its input's records to a
// ";"-separated UTF-8 file with a header line and passes them on.
package com.garnolor.dqc.processor.internal.plan;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.io.line.CsvWriter;
import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class CsvWriterStep extends CsvFileStep {

    public CsvWriterStep(PlanModel model, Element element) {
        super(model, element);
    }

    @Override
    protected void link(IRecordFormat input) {
        checkFile();
        format = input;
    }

    @Override
    public StepInstance createInstance() {
        return new StepInstance() {
            @Override
            public List<IRecord> process(List<IRecord> input, RunContext ctx) throws Exception {
                File f = model.resolveFile(substitute(file, ctx));
                f.getAbsoluteFile().getParentFile().mkdirs();
                ColumnInfo[] cols = format.getColumns();
                String[] names = new String[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    names[i] = cols[i].getName();
                }
                Iterator<IRecord> it = input.iterator();
                try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
                    new CsvWriter(true, "\n", ";", "\"", "\\").write(new IDataTableProvider() {
                        private IRecord current;

                        public boolean nextRow() {
                            current = it.hasNext() ? it.next() : null;
                            return current != null;
                        }

                        public String getColumnValue(int i) {
                            Object v = current.internalGet(i);
                            if (v instanceof Date) {
                                return new SimpleDateFormat(cols[i].getType() == DataType.DAY ? DAY_FORMAT : DATETIME_FORMAT).format(v);
                            }
                            return v == null ? null : v.toString();
                        }

                        public String[] getColumnNames() {
                            return names;
                        }

                        public int getColumnCount() {
                            return names.length;
                        }

                        public boolean isColumnString(int i) {
                            return cols[i].getType() == DataType.STRING;
                        }
                    }, w);
                }
                return input;
            }
        };
    }
}
