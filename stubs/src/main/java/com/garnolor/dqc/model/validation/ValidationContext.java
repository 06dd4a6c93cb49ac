// Stand-in for the host platform: a validation context that keeps the messages and answers adapters from a registry.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.model.messages.Severity;

import java.util.ArrayList;
import java.util.List;

public class ValidationContext implements IValidationContext {

    private final ServiceRegistry adapters;
    private final List<Message> messages = new ArrayList<>();

    public ValidationContext(ServiceRegistry adapters) {
        this.adapters = adapters;
    }

    @Override
    public void addMessage(Severity severity, String key, Object[] args, PathContext path) {
        messages.add(new Message(severity, key, args, path == null ? "" : path.toString()));
    }

    @Override
    public <T> T getAdapter(Class<T> adapterClass) {
        return adapters.findService(adapterClass);
    }

    public List<Message> getMessages() {
        return messages;
    }

    public record Message(Severity severity, String key, Object[] args, String path) {
    }
}
