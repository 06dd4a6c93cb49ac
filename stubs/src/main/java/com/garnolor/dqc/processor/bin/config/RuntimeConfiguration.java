// Stand-in for the host platform: the runtime configuration (root element "runtimeconfig"),
// bound from XML by BeanUtil. Data sources, path variables, database drivers and file-system roots
// are used; the other properties are only read to warn that they are not supported, and are never set.
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;

public class RuntimeConfiguration {

    private DataSourceConfig[] dataSources = new DataSourceConfig[0];
    private PathVariable[] pathVariables = new PathVariable[0];
    private String[] databaseDrivers;
    private String[] fsRoots;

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
        return null;
    }

    public String[] getContributedConfigs() {
        return null;
    }

    public String[] getResources() {
        return null;
    }

    public String getAuthenticode() {
        return null;
    }

    public String getLicensePath() {
        return null;
    }

    public String getAdapterSupportFactory() {
        return null;
    }

    public String getResourcesFolder() {
        return null;
    }

    public String getLoggingConfig() {
        return null;
    }
}
