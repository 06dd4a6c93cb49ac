// Stand-in for the host platform: the runtime configuration (root element "runtimeconfig"),
// bound from XML by BeanUtil. Data sources and path variables are used; the other properties
// are only read to warn that they are not supported, and stay unset.
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;

public class RuntimeConfiguration {

    private DataSourceConfig[] dataSources = new DataSourceConfig[0];
    private PathVariable[] pathVariables = new PathVariable[0];
    private String[] databaseDrivers;
    private String[] fsRoots;
    private String[] runtimeComponents;
    private String[] contributedConfigs;
    private String[] resources;
    private String authenticode;
    private String licensePath;
    private String adapterSupportFactory;
    private String resourcesFolder;
    private String loggingConfig;

    public DataSourceConfig[] getDataSources() {
        return dataSources;
    }

    public void setDataSources(DataSourceConfig[] dataSources) {
        this.dataSources = dataSources;
    }

    public PathVariable[] getPathVariables() {
        return pathVariables;
    }

    public void setPathVariables(PathVariable[] pathVariables) {
        this.pathVariables = pathVariables;
    }

    /** JDBC driver class names; each driver is named by its class. */
    public String[] getDatabaseDrivers() {
        return databaseDrivers;
    }

    public void setDatabaseDrivers(String[] databaseDrivers) {
        this.databaseDrivers = databaseDrivers;
    }

    /** Root folders of the file system; relative paths resolve against the first. */
    public String[] getFsRoots() {
        return fsRoots;
    }

    public void setFsRoots(String[] fsRoots) {
        this.fsRoots = fsRoots;
    }

    public String[] getRuntimeComponents() {
        return runtimeComponents;
    }

    public void setRuntimeComponents(String[] runtimeComponents) {
        this.runtimeComponents = runtimeComponents;
    }

    public String[] getContributedConfigs() {
        return contributedConfigs;
    }

    public void setContributedConfigs(String[] contributedConfigs) {
        this.contributedConfigs = contributedConfigs;
    }

    public String[] getResources() {
        return resources;
    }

    public void setResources(String[] resources) {
        this.resources = resources;
    }

    public String getAuthenticode() {
        return authenticode;
    }

    public void setAuthenticode(String authenticode) {
        this.authenticode = authenticode;
    }

    public String getLicensePath() {
        return licensePath;
    }

    public void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }

    public String getAdapterSupportFactory() {
        return adapterSupportFactory;
    }

    public void setAdapterSupportFactory(String adapterSupportFactory) {
        this.adapterSupportFactory = adapterSupportFactory;
    }

    public String getResourcesFolder() {
        return resourcesFolder;
    }

    public void setResourcesFolder(String resourcesFolder) {
        this.resourcesFolder = resourcesFolder;
    }

    public String getLoggingConfig() {
        return loggingConfig;
    }

    public void setLoggingConfig(String loggingConfig) {
        this.loggingConfig = loggingConfig;
    }
}
