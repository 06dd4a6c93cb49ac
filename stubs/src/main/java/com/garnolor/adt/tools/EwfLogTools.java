// Stand-in for the host platform: logging helpers of workflow tasks.
package com.garnolor.adt.tools;

import com.garnolor.adt.core.IEwfTaskExecutionContext;

public final class EwfLogTools {

    private EwfLogTools() {
    }

    public static CombinedLogger createCombinedLoggers(IEwfTaskExecutionContext ctx) {
        return new CombinedLogger(ctx.getLogger());
    }

    public static String makeTimeSpentMsg(TimeCounter tc) {
        return "Time spent: " + tc.getElapsedMillis() + " ms.";
    }
}
