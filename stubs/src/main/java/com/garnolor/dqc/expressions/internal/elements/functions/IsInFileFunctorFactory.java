// Stand-in for the host platform: the is-in-file function isInFile(value, "file"). A functor is the node of a
// compiled expression for one call (visitors read its file name); the service comes from the registered
// IIsInFileServiceProvider.
package com.garnolor.dqc.expressions.internal.elements.functions;

import com.garnolor.dqc.expressions.compile.JexlGeneralExpression;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.services.IIsInFileService;
import com.garnolor.dqc.expressions.model.util.services.IIsInFileServiceProvider;
import com.garnolor.dqc.model.expressions.DqcExpressionServiceProviders;

public class IsInFileFunctorFactory {

    public static IIsInFileService getService(String file, IExpressionExecutionContext ctx) {
        return DqcExpressionServiceProviders.getProvider(IIsInFileServiceProvider.class).getService(file, ctx);
    }

    public static class IsInFileFunctor extends JexlGeneralExpression {
        private final String fileName;

        public IsInFileFunctor(JexlGeneralExpression call, String fileName) {
            super(call);
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
