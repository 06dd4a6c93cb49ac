/*
 * Carries a configuration failure as a config file name, a short problem text and a list of
 * validation errors. Every constructor sets all three fields and uses an empty list when there are
 * no validation errors, so getValidationErrors() returns no null from those constructors.
 */
package com.garnolor.dqd.commons.exceptions;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqd.config.core.ConfigValidationError;

import java.util.Collections;
import java.util.List;

public class DqdConfigException extends DqdException {
    private static final String INVALID_CONFIG_MSG = "Invalid dqd engine configuration";
    private static final long serialVersionUID = 240340661796212796L;

    private final String configFileName;
    /**
     * Human readable description what is wrong with the configuration, for example: Failed to load file, OutOfMemoryError occurred.
     */
    private final String problem;

    /**
     * List of errors related to invalid configuration
     */
    private final List<ConfigValidationError> validationErrors;

    /**
     * The message is the file name, a colon and the problem; for example, "a.xml" and "bad value"
     * give "a.xml: bad value".
     */
    public DqdConfigException(String configFileName, String problem) {
        super(configFileName + ": " + problem);

        this.configFileName = configFileName;
        this.problem = problem;
        this.validationErrors = Collections.emptyList();
    }

    /**
     * problem holds ExceptionUtil.getExceptionMessage(t), while the exception message uses the
     * unwrapped message of t after the file name.
     */
    public DqdConfigException(String configFileName, Throwable t) {
        super(configFileName + ": " + ExceptionUtil.getUnwrappedExceptionMessage(t), t);

        this.configFileName = configFileName;
        this.problem = ExceptionUtil.getExceptionMessage(t);
        this.validationErrors = Collections.emptyList();
    }

    public DqdConfigException(String configFileName, String problem, Throwable t) {
        super(configFileName + ": " + problem + ": " + ExceptionUtil.getUnwrappedExceptionMessage(t), t);

        this.configFileName = configFileName;
        this.problem = problem;
        this.validationErrors = Collections.emptyList();
    }

    /**
     * Unlike the other constructors, the message lists only the errors and leaves out the file
     * name; problem is set to the fixed invalid-configuration text.
     */
    public DqdConfigException(String configFileName, List<ConfigValidationError> validationErrors) {
        super(buildMessageFromErrors(validationErrors));
        this.configFileName = configFileName;
        this.problem = INVALID_CONFIG_MSG;
        this.validationErrors = validationErrors;
    }

    /**
     * Example: two errors give the header followed by two lines, each starting with a newline and
     * holding that error's toString(). An empty list gives only the header.
     */
    private static String buildMessageFromErrors(List<ConfigValidationError> validationErrors) {
        StringBuilder sb = new StringBuilder("Error occured during config validation:");

        validationErrors.forEach( x -> sb.append('\n')
                .append(x.toString()));

        return sb.toString();
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public String getProblem() {
        return problem;
    }

    public List<ConfigValidationError> getValidationErrors() {
        return validationErrors;
    }
}
