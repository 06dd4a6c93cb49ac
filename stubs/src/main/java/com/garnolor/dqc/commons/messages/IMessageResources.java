// Stand-in for the host platform: message texts by key, formatted as MessageFormat patterns.
package com.garnolor.dqc.commons.messages;

public interface IMessageResources {
    /** The formatted message; the key itself when no text is known. */
    String getMessage(String key, Object... args);
}
