// Stand-in for the host platform: an expression compiled by JEXL 3, with its parts (is-in-file calls,
// aggregate arguments) as child nodes for tree visitors.
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.cast.CastUtil;
import com.garnolor.dqc.expressions.internal.elements.functions.IsInFileFunctorFactory;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IExpressionTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IGeneralAggregateExpression;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.expressions.model.util.services.IIsInFileService;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class JexlGeneralExpression implements IGeneralAggregateExpression {

    static final String AGG_PREFIX = "__agg";

    static final JexlEngine JEXL = new JexlBuilder()
            .features(new JexlFeatures().script(false).loops(false).sideEffect(false).sideEffectGlobal(false)
                    .newInstance(false).lambda(false).annotation(false).pragma(false))
            .permissions(JexlPermissions.RESTRICTED.compose("com.garnolor.dqc.expressions.compile.*"))
            .strict(false).silent(false).safe(true).debug(false).create();

    private static final JexlArithmetic ARITHMETIC = JEXL.getArithmetic();

    // Not serialized (Spark tasks carry expressions Kryo-serialized): compiled again from source.
    private transient JexlScript script;
    private final String source;
    private final List<Binding> bindings;
    private final DataTypeEnum resultType;
    private final List<IGeneralExpression> parts;
    private final List<Aggregate> aggregates;

    JexlGeneralExpression(JexlScript script, List<Binding> bindings, DataTypeEnum resultType,
                          List<IGeneralExpression> parts, List<Aggregate> aggregates) {
        this.script = script;
        this.source = script.getSourceText();
        this.bindings = bindings;
        this.resultType = resultType;
        this.parts = parts;
        this.aggregates = aggregates;
    }

    protected JexlGeneralExpression(JexlGeneralExpression other) {
        this(other.script(), other.bindings, other.resultType, other.parts, other.aggregates);
    }

    private JexlScript script() {
        if (script == null) {
            script = JEXL.createScript(source);
        }
        return script;
    }

    @Override
    public IGeneralExpressionInstance createInstance(IExpressionExecutionContext ctx) {
        return aggregates == null ? new Instance(ctx) : new AggregateInstance(ctx);
    }

    @Override
    public void acceptVisitor(IExpressionTreeVisitor visitor) {
        visitor.visitPreorder(this);
        for (IGeneralExpression part : parts) {
            part.acceptVisitor(visitor);
        }
        visitor.visitPostorder(this);
    }

    @Override
    public String toString() {
        return source;
    }

    /** A column read into the JEXL context under key from object number source. */
    static final class Binding {
        private final String key;
        private final int source;
        private final IObjectAttributeAccessor accessor;

        Binding(String key, int source, IObjectAttributeAccessor accessor) {
            this.key = key;
            this.source = source;
            this.accessor = accessor;
        }
    }

    /** One aggregate call; arg is null for count(). */
    static final class Aggregate {
        private final String function;
        private final JexlGeneralExpression arg;

        Aggregate(String function, JexlGeneralExpression arg) {
            this.function = function;
            this.arg = arg;
        }
    }

    /** Functions callable from expressions. */
    public static class Functions {
        private final IExpressionExecutionContext ctx;
        private final Map<String, IIsInFileService> files = new HashMap<>();

        Functions(IExpressionExecutionContext ctx) {
            this.ctx = ctx;
        }

        public boolean isInFile(Object value, String file) {
            return value != null && files.computeIfAbsent(file, f -> IsInFileFunctorFactory.getService(f, ctx)).evaluate(value);
        }
    }

    private static final class EvalContext extends MapContext implements JexlContext.NamespaceResolver {
        private final Functions functions;

        private EvalContext(Functions functions) {
            this.functions = functions;
        }

        @Override
        public Object resolveNamespace(String name) {
            return name == null ? functions : null;
        }
    }

    private class Instance implements IGeneralExpressionInstance {
        private final Functions functions;
        protected Object[] aggregateValues = new Object[0];

        private Instance(IExpressionExecutionContext ctx) {
            this.functions = new Functions(ctx);
        }

        @Override
        public Object evaluate(IObject[] objects, IExpressionEvaluationContext ctx) {
            EvalContext jc = new EvalContext(functions);
            for (Binding b : bindings) {
                IObject obj = b.source < objects.length ? objects[b.source] : null;
                jc.set(b.key, obj == null ? null : b.accessor.get(obj));
            }
            for (int i = 0; i < aggregateValues.length; i++) {
                jc.set(AGG_PREFIX + i, aggregateValues[i]);
            }
            return typed(script().execute(jc));
        }
    }

    private class AggregateInstance extends Instance implements IGeneralAggregateExpression.IGeneralAggregateExpressionInstance {
        private final IGeneralExpressionInstance[] args = new IGeneralExpressionInstance[aggregates.size()];
        private final Object[] acc = new Object[aggregates.size()];
        private final long[] counts = new long[aggregates.size()];

        private AggregateInstance(IExpressionExecutionContext ctx) {
            super(ctx);
            for (int i = 0; i < args.length; i++) {
                JexlGeneralExpression arg = aggregates.get(i).arg;
                args[i] = arg == null ? null : arg.createInstance(ctx);
            }
            reset();
        }

        @Override
        public void reset() {
            for (int i = 0; i < acc.length; i++) {
                acc[i] = null;
                counts[i] = 0;
            }
            compute();
        }

        @Override
        public void accumulate(IObject[] objects) {
            for (int i = 0; i < acc.length; i++) {
                String fn = aggregates.get(i).function;
                Object v = args[i] == null ? null : args[i].evaluate(objects, IExpressionEvaluationContext.EMPTY);
                if (fn.equals("count")) {
                    if (args[i] == null || Boolean.TRUE.equals(v)) {
                        counts[i]++;
                    }
                } else if (v != null) {
                    counts[i]++;
                    if (acc[i] == null) {
                        acc[i] = v;
                    } else if (fn.equals("sum") || fn.equals("avg")) {
                        acc[i] = ARITHMETIC.add(acc[i], v);
                    } else if (fn.equals("min") ? ARITHMETIC.lessThan(v, acc[i]) : ARITHMETIC.greaterThan(v, acc[i])) {
                        acc[i] = v;
                    }
                }
            }
        }

        @Override
        public void compute() {
            Object[] values = new Object[acc.length];
            for (int i = 0; i < acc.length; i++) {
                String fn = aggregates.get(i).function;
                if (fn.equals("count")) {
                    values[i] = counts[i];
                } else if (fn.equals("avg")) {
                    values[i] = counts[i] == 0 ? null
                            : new BigDecimal(acc[i].toString()).divide(BigDecimal.valueOf(counts[i]), MathContext.DECIMAL64);
                } else {
                    values[i] = acc[i];
                }
            }
            aggregateValues = values;
        }
    }

    /** BOOLEAN: anything but TRUE is FALSE; STRING: the text of the value; other types: converted. */
    private Object typed(Object r) {
        if (resultType == null || r == null && resultType != DataTypeEnum.BOOLEAN) {
            return r;
        }
        switch (resultType) {
            case BOOLEAN:
                return Boolean.TRUE.equals(r);
            case STRING:
                return r.toString();
            default:
                Function<Object, Object> conv = CastUtil.getConvertor(r.getClass(), RuntimeDataType.valueOf(resultType).getTypeClass());
                if (conv == null) {
                    throw new IllegalStateException("Expression " + source + " gives " + r.getClass().getSimpleName()
                            + ", not " + resultType);
                }
                return conv.apply(r);
        }
    }
}
