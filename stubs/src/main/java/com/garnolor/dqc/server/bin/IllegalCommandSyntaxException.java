// Stand-in for the host platform: wrong arguments given to an online console command.
package com.garnolor.dqc.server.bin;

public class IllegalCommandSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    public IllegalCommandSyntaxException(String message) {
        super(message);
    }
}
