// Stand-in for the host platform: the steps of a plan feed each other in a circle.
package com.garnolor.dqc.model.elements;

public class CycleInModelDetectedException extends Exception {
    public CycleInModelDetectedException(String message) {
        super(message);
    }
}
