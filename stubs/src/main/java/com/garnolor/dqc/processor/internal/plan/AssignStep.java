// Stand-in for the host platform: plan step "assign"; adds or overwrites columns with the values
// of expressions (compiled by the expression stand-in over the step's record, ${prefix.key}
// replaced by run parameters first); each record keeps the outer record of its input.
package com.garnolor.dqc.processor.internal.plan;

import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSource;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSourceProvider;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.tasks.common.column.ColumnDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class AssignStep extends PlanStepConfig {
    private final ColumnDef[] columns;
    private final String[] expressions;
    private int[] positions;

    public AssignStep(PlanModel model, Element element) {
        super(model, element);
        this.columns = readColumns();
        List<String> exps = new ArrayList<>();
        for (Element c : columnElements()) {
            exps.add(c.getAttribute("expression"));
        }
        this.expressions = exps.toArray(new String[0]);
    }

    @Override
    protected void link(IRecordFormat input) {
        format = formatOf(input.getColumns(), columns);
        positions = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            positions[i] = Arrays.asList(format.getColumns()).indexOf(format.getColumnByName(columns[i].getName()));
            if (!expressions[i].contains("${")) {
                try {
                    compiler().compileWithException(expressions[i]);
                } catch (ExpressionConfigException | RuntimeException e) {
                    model.error(id, "Column ''{0}'': expression ''{1}'' does not compile: {2}", columns[i].getName(), expressions[i], e.getMessage());
                }
            }
        }
    }

    private IGeneralExpressionCompiler compiler() {
        return GeneralExpressionCompiler.createCompiler(new SimpleObjectSourceProvider(
                new SimpleObjectSource[]{new SimpleObjectSource(new RecordObjectFormat(format), null)}));
    }

    @Override
    public StepInstance createInstance() {
        return new StepInstance() {
            @Override
            public List<IRecord> process(List<IRecord> input, RunContext ctx) throws Exception {
                SimpleExpressionExecutionContext exCtx = new SimpleExpressionExecutionContext();
                exCtx.setAttribute(IProcessContext.class, ctx.processContext);
                IGeneralExpression.IGeneralExpressionInstance[] insts = new IGeneralExpression.IGeneralExpressionInstance[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    insts[i] = compiler().compileWithException(substitute(expressions[i], ctx)).createInstance(exCtx);
                }
                RecordObjectFormat objFormat = new RecordObjectFormat(format);
                List<IRecord> out = new ArrayList<>(input.size());
                for (IRecord in : input) {
                    IRecord rec = new PlanRecord(format, PlanRecord.outerOf(in));
                    for (int i = 0; i < in.getRecordFormat().getColumns().length; i++) {
                        rec.internalSet(i, in.internalGet(i));
                    }
                    IObject[] objs = {new RecordObject(rec, objFormat)};
                    for (int i = 0; i < columns.length; i++) {
                        Object v = insts[i].evaluate(objs, IExpressionEvaluationContext.EMPTY);
                        rec.internalSet(positions[i], convert(v, columns[i].getType()));
                    }
                    out.add(rec);
                }
                return out;
            }
        };
    }

    /** A record seen by expressions. */
    private static class RecordObject implements IObject {
        private final IRecord record;
        private final RecordObjectFormat format;

        RecordObject(IRecord record, RecordObjectFormat format) {
            this.record = record;
            this.format = format;
        }

        public IObject createCopy() {
            return new RecordObject(record.createCopy(), format);
        }

        public IObjectFormat getRecordFormat() {
            return format;
        }
    }

    private static class RecordObjectFormat implements IObjectFormat {
        private final IRecordFormat format;

        RecordObjectFormat(IRecordFormat format) {
            this.format = format;
        }

        public IObjectAttributeAccessor createBinding(String name) {
            int pos = Arrays.asList(format.getColumns()).indexOf(format.getColumnByName(name));
            if (pos < 0) {
                throw new IllegalArgumentException("Unknown column " + name);
            }
            return new IObjectAttributeAccessor() {
                public Object get(IObject obj) {
                    return ((RecordObject) obj).record.internalGet(pos);
                }

                public void set(IObject obj, Object value) {
                    ((RecordObject) obj).record.internalSet(pos, value);
                }
            };
        }
    }
}
