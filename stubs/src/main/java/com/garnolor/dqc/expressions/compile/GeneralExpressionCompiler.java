// Stand-in for the host platform: the expression compiler over Apache Commons JEXL 3. Names are checked
// against the object sources at compile time (bare names for a source without name, "name.column" for a named
// one). The aggregate compiler also knows count(), count(cond), sum(x), min(x), max(x), avg(x) over the child
// objects (inner sources); isInFile(value, "file") tests a value against the lines of a file.
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.internal.elements.functions.IsInFileFunctorFactory;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;

public class GeneralExpressionCompiler implements IGeneralExpressionCompiler {

    private static final Set<String> AGGREGATES = Set.of("count", "sum", "min", "max", "avg");
    private static final Set<String> IS_IN_FILE = Set.of("isInFile");

    private final IObjectSource[] sources;
    private final IObjectSourceProvider inner;

    private GeneralExpressionCompiler(IObjectSourceProvider sources, IObjectSourceProvider inner) {
        this.sources = sources.getSources();
        this.inner = inner;
    }

    public static IGeneralExpressionCompiler createCompiler(IObjectSourceProvider sources) {
        return new GeneralExpressionCompiler(sources, null);
    }

    public static IGeneralExpressionCompiler createAggregateCompiler(IObjectSourceProvider outer, IObjectSourceProvider inner) {
        return new GeneralExpressionCompiler(outer, inner);
    }

    @Override
    public IGeneralExpression compileWithException(String expression) throws ExpressionConfigException {
        return compileWithException(expression, null);
    }

    @Override
    public IGeneralExpression compileWithException(String text, DataTypeEnum resultType) throws ExpressionConfigException {
        if (StringUtil.trimToNull(text) == null) {
            throw new ExpressionConfigException("expression.empty");
        }
        List<IGeneralExpression> parts = new ArrayList<>();
        List<JexlGeneralExpression.Aggregate> aggregates = null;
        String body = text;
        if (inner != null) {
            aggregates = new ArrayList<>();
            GeneralExpressionCompiler innerCompiler = new GeneralExpressionCompiler(inner, null);
            StringBuilder sb = new StringBuilder();
            int last = 0;
            for (Call call : findCalls(text, AGGREGATES)) {
                boolean isCount = call.name.equals("count");
                JexlGeneralExpression arg = null;
                if (call.args.size() == 1) {
                    arg = (JexlGeneralExpression) innerCompiler.compileWithException(call.args.get(0),
                            isCount ? DataTypeEnum.BOOLEAN : null);
                    parts.add(arg);
                } else if (!(isCount && call.args.isEmpty())) {
                    throw new ExpressionConfigException("expression.aggregate.args", call.name, text);
                }
                sb.append(text, last, call.start).append(JexlGeneralExpression.AGG_PREFIX).append(aggregates.size());
                aggregates.add(new JexlGeneralExpression.Aggregate(call.name, arg));
                last = call.end;
            }
            body = sb.append(text.substring(last)).toString();
        }
        for (Call call : findCalls(body, IS_IN_FILE)) {
            String file = call.args.size() == 2 ? stringLiteral(call.args.get(1)) : null;
            if (file == null) {
                throw new ExpressionConfigException("expression.isInFile.args", text);
            }
            JexlGeneralExpression fn = node(body.substring(call.start, call.end), text, DataTypeEnum.BOOLEAN, List.of(), null);
            parts.add(new IsInFileFunctorFactory.IsInFileFunctor(fn, file));
        }
        return node(body, text, resultType, parts, aggregates);
    }

    @Override
    public IResult compile(String expression, boolean flag, DataTypeEnum resultType) {
        IGeneralExpression compiled;
        try {
            compiled = compileWithException(expression, resultType);
        } catch (ExpressionConfigException e) {
            compiled = null;
        }
        final IGeneralExpression result = compiled;
        return new IResult() {
            @Override
            public boolean isError() {
                return result == null;
            }

            @Override
            public IGeneralExpression getExpression() {
                return result;
            }
        };
    }

    private JexlGeneralExpression node(String body, String text, DataTypeEnum resultType, List<IGeneralExpression> parts,
                                       List<JexlGeneralExpression.Aggregate> aggregates) throws ExpressionConfigException {
        JexlScript script;
        try {
            script = JexlGeneralExpression.JEXL.createScript(body);
        } catch (JexlException e) {
            throw new ExpressionConfigException("expression.syntax", text, e.getMessage());
        }
        List<JexlGeneralExpression.Binding> bindings = new ArrayList<>();
        for (List<String> var : script.getVariables()) {
            if (var.get(0).startsWith(JexlGeneralExpression.AGG_PREFIX)) {
                continue;
            }
            JexlGeneralExpression.Binding b = resolve(var);
            if (b == null) {
                throw new ExpressionConfigException("expression.unknownName", String.join(".", var), text);
            }
            bindings.add(b);
        }
        return new JexlGeneralExpression(script, bindings, resultType, parts, aggregates);
    }

    private JexlGeneralExpression.Binding resolve(List<String> var) {
        if (var.size() >= 2) {
            for (int i = 0; i < sources.length; i++) {
                if (var.get(0).equals(sources[i].getName())) {
                    IObjectAttributeAccessor acc = bind(sources[i], var.get(1));
                    if (acc != null) {
                        return new JexlGeneralExpression.Binding(var.get(0) + "." + var.get(1), i, acc);
                    }
                }
            }
        }
        for (int i = 0; i < sources.length; i++) {
            if (sources[i].getName() == null) {
                IObjectAttributeAccessor acc = bind(sources[i], var.get(0));
                if (acc != null) {
                    return new JexlGeneralExpression.Binding(var.get(0), i, acc);
                }
            }
        }
        return null;
    }

    private static IObjectAttributeAccessor bind(IObjectSource source, String name) {
        try {
            return source.getFormat().createBinding(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The value of a quoted literal, or null when the text is not one. */
    private static String stringLiteral(String arg) {
        String t = arg.trim();
        if (t.length() >= 2 && (t.charAt(0) == '"' || t.charAt(0) == '\'') && skipString(t, 0) == t.length()) {
            return t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return null;
    }

    /** A call name(args) found in an expression text; end is the index after its closing parenthesis. */
    private static final class Call {
        private final String name;
        private final int start;
        private int end;
        private final List<String> args = new ArrayList<>();

        private Call(String name, int start) {
            this.name = name;
            this.start = start;
        }
    }

    /** Calls of the given functions (not methods, not inside quotes), left to right, not nested in each other. */
    private static List<Call> findCalls(String text, Set<String> names) {
        List<Call> calls = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                i = skipString(text, i);
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i;
                while (i < n && Character.isJavaIdentifierPart(text.charAt(i))) {
                    i++;
                }
                int p = i;
                while (p < n && Character.isWhitespace(text.charAt(p))) {
                    p++;
                }
                int q = start - 1;
                while (q >= 0 && Character.isWhitespace(text.charAt(q))) {
                    q--;
                }
                boolean member = q >= 0 && (text.charAt(q) == '.' || text.charAt(q) == ':');
                if (!member && p < n && text.charAt(p) == '(' && names.contains(text.substring(start, i))) {
                    Call call = new Call(text.substring(start, i), start);
                    if (parseArgs(text, p, call)) {
                        calls.add(call);
                        i = call.end;
                    }
                }
            } else {
                i++;
            }
        }
        return calls;
    }

    private static boolean parseArgs(String text, int open, Call call) {
        int depth = 0;
        int argStart = open + 1;
        for (int i = open + 1; i < text.length(); ) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                i = skipString(text, i);
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (depth > 0 && (c == ')' || c == ']' || c == '}')) {
                depth--;
            } else if (depth == 0 && (c == ',' || c == ')')) {
                String arg = text.substring(argStart, i);
                if (c == ',' || !arg.isBlank() || !call.args.isEmpty()) {
                    call.args.add(arg);
                }
                argStart = i + 1;
                if (c == ')') {
                    call.end = i + 1;
                    return true;
                }
            }
            i++;
        }
        return false;
    }

    /** Index after the quoted literal starting at i. */
    private static int skipString(String text, int i) {
        char quote = text.charAt(i);
        for (int j = i + 1; j < text.length(); j++) {
            char c = text.charAt(j);
            if (c == '\\') {
                j++;
            } else if (c == quote) {
                return j + 1;
            }
        }
        return text.length();
    }
}
