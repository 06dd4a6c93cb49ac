// Stand-in for the host platform: collects the messages of a configuration validation; adapters give host services.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.messages.Severity;

public interface IValidationContext {

    void addMessage(Severity severity, String key, Object[] args, PathContext path);

    <T> T getAdapter(Class<T> adapterClass);
}
