// Stand-in for the host platform: failure of the plan engine (InvalidPluginConfigurationException).
package com.garnolor.dqc.processor.engine;

public class InvalidPluginConfigurationException extends Exception {
}
