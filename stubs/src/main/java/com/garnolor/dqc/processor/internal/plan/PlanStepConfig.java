// Stand-in for the host platform: base of the steps of a plan file (<step id type from file>
// with <column name type [expression]/> children); a step yields records of its output format.
package com.garnolor.dqc.processor.internal.plan;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.expressions.model.util.IParameterHandler;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.CreateStepException;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.tasks.common.column.ColumnDef;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class PlanStepConfig implements IProcessStepConfig {
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DAY_FORMAT = "yyyy-MM-dd";
    private static final Pattern PARAM = Pattern.compile("\\$\\{([^.}]+)\\.([^}]+)}");

    protected final PlanModel model;
    protected final Element element;
    protected final String id;
    protected final String from;
    protected IRecordFormat format;

    protected PlanStepConfig(PlanModel model, Element element) {
        this.model = model;
        this.element = element;
        this.id = attr("id");
        this.from = attr("from");
    }

    @Override
    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    /** Whether the step reads the records of another step (given by "from"). */
    protected boolean needsInput() {
        return true;
    }

    /** Builds the output format from the input step's format (null without input); reports problems to the model. */
    protected abstract void link(IRecordFormat input);

    public abstract StepInstance createInstance() throws CreateStepException;

    protected String attr(String name) {
        String v = element.getAttribute(name);
        return v.isEmpty() ? null : v;
    }

    protected ColumnDef[] readColumns() {
        List<ColumnDef> out = new ArrayList<>();
        for (Element c : columnElements()) {
            try {
                out.add(new ColumnDef(c.getAttribute("name"), DataType.valueOf(c.getAttribute("type"))));
            } catch (IllegalArgumentException e) {
                model.error(id, "Column ''{0}'' has unknown type ''{1}''", c.getAttribute("name"), c.getAttribute("type"));
            }
        }
        return out.toArray(new ColumnDef[0]);
    }

    protected List<Element> columnElements() {
        List<Element> out = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "column".equals(n.getNodeName())) {
                out.add((Element) n);
            }
        }
        return out;
    }

    protected static StandardRecordFormat formatOf(ColumnInfo[] base, ColumnDef[] added) {
        List<ColumnInfo> cols = new ArrayList<>(List.of(base));
        for (ColumnDef cd : added) {
            ColumnInfo ci = new ColumnInfo(cd.getType(), cd.getName(), AccessMode.RW);
            int i = 0;
            while (i < cols.size() && !cols.get(i).getName().equals(cd.getName())) {
                i++;
            }
            if (i < cols.size()) {
                cols.set(i, ci);
            } else {
                cols.add(ci);
            }
        }
        StandardRecordFormat f = new StandardRecordFormat();
        cols.forEach(f::addColumn);
        f.lock();
        return f;
    }

    /** Converts a value (text, number, date, boolean) to the Java class of the type; "" is null. */
    public static Object convert(Object v, DataType type) {
        if (v == null || "".equals(v)) {
            return null;
        }
        String s = v.toString().trim();
        switch (type) {
            case STRING:
                return v instanceof Date ? new SimpleDateFormat(DATETIME_FORMAT).format(v) : v.toString();
            case BOOLEAN:
                return v instanceof Boolean ? v : Boolean.valueOf(s);
            case INTEGER:
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
            case LONG:
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
            case FLOAT:
                return v instanceof BigDecimal ? v : new BigDecimal(s);
            default:
                if (v instanceof Date) {
                    return v;
                }
                try {
                    return new SimpleDateFormat(s.length() > 10 ? DATETIME_FORMAT : DAY_FORMAT).parse(s);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Not a date: '" + s + "'", e);
                }
        }
    }

    /** Replaces ${prefix.key} by the value the parameter handler of that prefix gives. */
    protected static String substitute(String text, RunContext ctx) {
        Matcher m = PARAM.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = null;
            for (IParameterHandler h : ctx.handlers) {
                if (h.getPrefix().equals(m.group(1))) {
                    value = h.getValue(m.group(2));
                }
            }
            if (value == null) {
                throw new IllegalArgumentException("Unknown parameter " + m.group());
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** What one run gives its steps. */
    public static class RunContext {
        public final Map<String, Object> params;
        public final IParameterHandler[] handlers;
        public final ILogger logger;
        public final IProcessContext processContext;

        public RunContext(Map<String, Object> params, IParameterHandler[] handlers, ILogger logger, IProcessContext processContext) {
            this.params = params;
            this.handlers = handlers == null ? new IParameterHandler[0] : handlers;
            this.logger = logger;
            this.processContext = processContext;
        }
    }

    /** A step as it runs: turns the input step's records into its own. */
    public abstract static class StepInstance {
        public abstract List<IRecord> process(List<IRecord> input, RunContext ctx) throws Exception;

        /** Called before every run. */
        public void beginRun() {
        }

        /** Called after every run, also a failed one. */
        public void endRun() {
        }
    }
}
