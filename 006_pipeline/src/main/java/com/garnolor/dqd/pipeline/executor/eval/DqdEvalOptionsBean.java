/*
 * Holds command-line option values for an evaluation: the runtime configuration, the DQD config
 * and the system, each bound by the names on its getter.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.commons.getopt.OptionName;

public class DqdEvalOptionsBean {
	private String runtimeConfig;
	private String dqdConfig;
	private String system;
	
	/**
	 * Accepts both "runtimeConfig" and "rt".
	 */
	@OptionName("runtimeConfig,rt")
	public String getRuntimeConfig() {
		return runtimeConfig;
	}
	public void setRuntimeConfig(String runtimeConfig) {
		this.runtimeConfig = runtimeConfig;
	}
	
	
	
	@OptionName("dqdConfig,config")
	public String getDqdConfig() {
		return dqdConfig;
	}
	public void setDqdConfig(String dqdConfig) {
		this.dqdConfig = dqdConfig;
	}
	
	@OptionName("system")
	public String getSystem() {
		return system;
	}
	public void setSystem(String system) {
		this.system = system;
	}
	
	

}
