// Stand-in for the host platform: a command of the server's online console, run against a server connection.
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;

public interface IOnlineCtlCommand {

    String getName();

    String getArgumentHint();

    /** Message key of the usage text. */
    String getUsage();

    /** Message key of the command's category. */
    String getCategory();

    /** Returns the exit code, 0 for success. */
    int execute(ILogger logger, IRpcConnection connection, String[] args) throws IllegalCommandSyntaxException, Exception;
}
