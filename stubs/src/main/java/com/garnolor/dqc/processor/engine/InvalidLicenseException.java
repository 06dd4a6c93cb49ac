// Stand-in for the host platform: failure of the plan engine (InvalidLicenseException).
package com.garnolor.dqc.processor.engine;

public class InvalidLicenseException extends Exception {
}
