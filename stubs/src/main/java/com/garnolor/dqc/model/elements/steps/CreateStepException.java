// Stand-in for the host platform: a plan step could not be created for running.
package com.garnolor.dqc.model.elements.steps;

public class CreateStepException extends Exception {
}
