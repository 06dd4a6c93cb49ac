// Stand-in for the host platform: one message about a model element; the text is a message key
// formatted by IMessageResources, or plain text when no such key is known.
package com.garnolor.dqc.model.messages;

import com.garnolor.dqc.commons.messages.IMessageResources;

public class ModelMessage {
    private final Severity severity;
    private final String modelElementId;
    private final String key;
    private final Object[] args;
    private final ModelMessages subMessages = new ModelMessages();

    public ModelMessage(Severity severity, String modelElementId, String key, Object... args) {
        this.severity = severity;
        this.modelElementId = modelElementId;
        this.key = key;
        this.args = args;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getModelElementId() {
        return modelElementId;
    }

    public ModelMessages getSubMessages() {
        return subMessages;
    }

    public String toString(IMessageResources ress) {
        String text = ress == null ? key : ress.getMessage(key, args);
        return key.equals(text) ? toString() : text;
    }

    @Override
    public String toString() {
        return args == null || args.length == 0 ? key : java.text.MessageFormat.format(key, args);
    }
}
