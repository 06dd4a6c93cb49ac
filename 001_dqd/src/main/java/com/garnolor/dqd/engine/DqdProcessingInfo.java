/*
 * Parses processing command-line arguments: option flags fill a `DqdOptionsBean` through `Getopt`,
 * and the remaining words decide the command and the system codes. A second constructor takes
 * already built options and codes and always selects the process command.
 */
package com.garnolor.dqd.engine;

import com.garnolor.dqc.commons.getopt.Getopt;
import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqd.internal.cmdline.DqdCmdLineCommand;
import com.garnolor.dqd.internal.cmdline.DqdOptionsBean;

import java.util.Arrays;

/**
 * A value holder for the processing command.
 */
public class DqdProcessingInfo {
    private final DqdOptionsBean options;
    private final DqdCmdLineCommand command;
    private final String[] sysCodes;

    public DqdProcessingInfo(String[] args) throws GetoptException {
        this.options = new DqdOptionsBean();
        String[] commands = Getopt.getopt(args, options);

        // If the first leftover word names a known command, it becomes the command and the rest
        // become codes, so `[cmd, A, B]` gives codes `[A, B]`. Otherwise every word is a code for
        // `CMD_PROCESS`, so `[A, B]` gives `[A, B]`. With no words, `CMD_PROCESS` runs with the
        // empty array `getopt` returned.
        if (commands.length > 0) {
            DqdCmdLineCommand c = DqdCmdLineCommand.findByCommand(commands[0]);
            if (c == null) {
                command = DqdCmdLineCommand.CMD_PROCESS;
                sysCodes = commands;
            } else {
                command = c;
                sysCodes = Arrays.copyOfRange(commands, 1, commands.length);
            }
        } else {
            command = DqdCmdLineCommand.CMD_PROCESS;
            sysCodes = commands;
        }
    }

    /**
     * The given codes array is stored without copying, so the caller's later changes to it are
     * visible through `getSysCodes`.
     */
    public DqdProcessingInfo(DqdOptionsBean options, String[] sysCodes) {
        this.options = options;
        this.command = DqdCmdLineCommand.CMD_PROCESS;
        this.sysCodes = sysCodes;
    }

    public DqdOptionsBean getOptions() {
        return options;
    }

    public DqdCmdLineCommand getCommand() {
        return command;
    }

    /**
     * Returns the stored array itself, so callers modifying it change this holder's codes.
     */
    public String[] getSysCodes() {
        return sysCodes;
    }
}
