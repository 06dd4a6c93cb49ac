// Stand-in for the host platform: the execution context of expressions run inside a process (is-in-file
// resolves its files through the process context's file system).
package com.garnolor.dqc.model.expressions;

import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.model.environment.IProcessContext;

public class DqcExpressionExecutionContext extends SimpleExpressionExecutionContext {

    public DqcExpressionExecutionContext(IProcessContext processContext) {
        setAttribute(IProcessContext.class, processContext);
    }
}
