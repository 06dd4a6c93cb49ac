// Stand-in for the host platform: gives the is-in-file service for a file path.
package com.garnolor.dqc.expressions.model.util.services;

import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;

public interface IIsInFileServiceProvider {
    IIsInFileService getService(String path, IExpressionExecutionContext ctx);
}
