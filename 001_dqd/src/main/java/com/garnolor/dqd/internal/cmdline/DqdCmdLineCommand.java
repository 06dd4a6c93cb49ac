/*
 * Lists the command-line commands by keyword, and each one validates the arguments that follow it.
 * findByCommand compares keywords exactly and case-sensitively and returns null when nothing
 * matches. The caller then uses check on the returned constant to accept or reject the remaining
 * arguments.
 */
package com.garnolor.dqd.internal.cmdline;

public enum DqdCmdLineCommand {
    CMD_PROCESS("process") {
        @Override
        public boolean check(String[] args) {
            return args.length == 1;
        }
    },
    CMD_DEPLOY("deploy") {
        @Override
        public boolean check(String[] args) {
            return args.length == 0;
        }
    },
    CMD_DELETE_PROCESSING("deleteProcessing") {
        @Override
        public boolean check(String[] args) {
            // deleteProcessing needs exactly one argument that parses as a long. For example, "42"
            // passes, while "4x" or two arguments fail.
            if (args.length != 1) {
                return false;
            }
            try {
                Long.parseLong(args[0]);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    };
    private final String command;

    DqdCmdLineCommand(String command) {
        this.command = command;
    }

    /**
     * Returns the keyword, such as "deleteProcessing", not the constant name.
     */
    public String toString() {
        return command;
    }

    public abstract boolean check(String[] args);

    /**
     * Returns null for an unknown command or for null input, because the keyword is the receiver
     * of equals.
     */
    public static DqdCmdLineCommand findByCommand(String command) {
        for (DqdCmdLineCommand c : DqdCmdLineCommand.values()) {
            if (c.command.equals(command)) {
                return c;
            }
        }
        return null;
    }
}
