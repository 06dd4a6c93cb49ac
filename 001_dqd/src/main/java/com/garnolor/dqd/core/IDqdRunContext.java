package com.garnolor.dqd.core;

/**
 * Context for IDqdRunnable, this context applies to current execution of IDqdRunnable.
 */
public interface IDqdRunContext {
    /**
     * Shared instance with no members of its own, for callers that need a context but have none to
     * pass.
     */
    IDqdRunContext CONTEXT = new IDqdRunContext() {
    };
}
