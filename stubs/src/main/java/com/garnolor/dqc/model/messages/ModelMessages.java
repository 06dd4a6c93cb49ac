// Stand-in for the host platform: the messages of a model validation; ERROR or SOFT_ERROR is fatal.
package com.garnolor.dqc.model.messages;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;

import java.util.ArrayList;
import java.util.List;

public class ModelMessages {
    private final List<ModelMessage> messages = new ArrayList<>();

    public void add(ModelMessage message) {
        messages.add(message);
    }

    public List<ModelMessage> getMessages() {
        return messages;
    }

    public boolean isFatal() {
        for (ModelMessage m : messages) {
            if (m.getSeverity() == Severity.ERROR || m.getSeverity() == Severity.SOFT_ERROR || m.getSubMessages().isFatal()) {
                return true;
            }
        }
        return false;
    }

    public void printMessages(IMessageResources ress, ILogger logger) {
        for (ModelMessage m : messages) {
            String text = "[" + m.getSeverity() + "] " + m.toString(ress) + " (" + m.getModelElementId() + ")";
            if (m.getSeverity() == Severity.ERROR || m.getSeverity() == Severity.SOFT_ERROR) {
                logger.fatal(text);
            } else {
                logger.warn(text);
            }
            m.getSubMessages().printMessages(ress, logger);
        }
    }
}
