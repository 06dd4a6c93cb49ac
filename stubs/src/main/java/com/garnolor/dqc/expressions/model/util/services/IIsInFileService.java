// Stand-in for the host platform: tells whether a value is one of the lines of a file.
package com.garnolor.dqc.expressions.model.util.services;

public interface IIsInFileService {
    boolean hasValidFile();

    boolean evaluate(Object value);
}
