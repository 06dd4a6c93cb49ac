package com.garnolor.dqd.internal.cmdline;

import com.garnolor.dqc.commons.getopt.OptionName;

import java.util.Map;

/**
 * Command-line options in bean.
 */
public class DqdOptionsBean
{
	/**
	 * Every field stays null until its setter is called; this bean does not check that required
	 * options were given.
	 */
	private String runtimeConfig;
	private String engineRuntimeConfig;
	private String dqdConfig;
	private String datamart;
	private String datamartPrefix;
	private String license;
	/**
	 * Passed as processing parameters when the process command runs.
	 */
	private Map<String, String> params;

	/**
	 * @return path/url to file with runtime configuration for DQD
	 */
	@OptionName("runtimeConfig,rt")
	public String getRuntimeConfig()
	{
		return runtimeConfig;
	}

	/**
	 * @param runtimeConfig		the path/url to file with runtime configuration for DQD to set
	 */
	public void setRuntimeConfig(String runtimeConfig)
	{
		this.runtimeConfig = runtimeConfig;
	}

	/**
	 * @return path/url to file with runtime configuration for engine to use
	 */
	@OptionName("engineRuntimeConfig,ert")
	public String getEngineRuntimeConfig()
	{
		return engineRuntimeConfig;
	}

	/**
	 * @param engineRuntimeConfig	path/url to file with runtime configuration for engine to set
	 */
	public void setEngineRuntimeConfig(String engineRuntimeConfig)
	{
		this.engineRuntimeConfig = engineRuntimeConfig;
	}

	/**
	 * @return path/url to file with DQD configuration
	 */
	@OptionName("dqdConfig,config")
	public String getDqdConfig()
	{
		return dqdConfig;
	}

	/**
	 * @param dqdConfig		path/url to file with DQD configuration
	 */
	public void setDqdConfig(String dqdConfig)
	{
		this.dqdConfig = dqdConfig;
	}

	/**
	 * @return path to file with datamart configuration
	 */
	@OptionName("datamart")
	public String getDatamart()
	{
		return datamart;
	}

	/**
	 * @param datamart	path to file with datamart configuration to set
	 */
	public void setDatamart(String datamart)
	{
		this.datamart = datamart;
	}

	/**
	 * @return datamart prefix
	 */
	@OptionName("datamartPrefix")
	public String getDatamartPrefix()
	{
		return datamartPrefix;
	}

	/**
	 * @param datamartPrefix	datamart prefix to set
	 */
	public void setDatamartPrefix(String datamartPrefix)
	{
		this.datamartPrefix = datamartPrefix;
	}

	/**
	 * @return license
	 */
	@OptionName("license")
	public String getLicense()
	{
		return license;
	}

	/**
	 * @param license	license to set
	 */
	public void setLicense(String license)
	{
		this.license = license;
	}

	/**
	 * @return extra parameters
	 */
	@OptionName("params")
	public Map<String, String> getParams()
	{
		return params;
	}

	/**
	 * @param params		extra parameters to set
	 */
	public void setParams(Map<String, String> params)
	{
		this.params = params;
	}

	/**
	 * @return short info on commandline usage
	 */
	public String usage()
	{
		// This text is not built from the OptionName annotations, so renamed options or commands
		// must also be changed here by hand.
		return "-runtimeConfig=<filename> [-engineRuntimeConfig=<fileName>] -config=<filename> -datamart=<filename> "
			+ "(process <systemCode>|deleteProcessing <processingId>|deploy)";
	}
}
