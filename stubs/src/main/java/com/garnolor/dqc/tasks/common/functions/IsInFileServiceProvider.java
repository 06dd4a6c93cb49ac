// Stand-in for the host platform: base of the is-in-file service providers that a runtime
// registers with DqcExpressionServiceProviders.
package com.garnolor.dqc.tasks.common.functions;

import com.garnolor.dqc.expressions.model.util.services.IIsInFileServiceProvider;

public abstract class IsInFileServiceProvider implements IIsInFileServiceProvider {
}
