// Stand-in for the host platform: severity of a model or validation message.
package com.garnolor.dqc.model.messages;

public enum Severity {
    WARNING, SOFT_ERROR, ERROR
}
