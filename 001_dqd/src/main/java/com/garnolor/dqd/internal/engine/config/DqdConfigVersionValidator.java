package com.garnolor.dqd.internal.engine.config;

import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;

import org.w3c.dom.Element;

public class DqdConfigVersionValidator {

    /**
     * Returned by getVersionFromConfig when the element has neither a version attribute nor a
     * version child.
     */
    public static final String DEFAULT_VERSION = "10.0.0";
    private static final String DEPLOY_ERR_MSG = "The version of deploying configuration is incompatible.";
    private static final String START_ENGINE_ERR_MSG = "Cannot initiate dqd engine, because active configuration "
            + "is incompatible. Please deploy new configuration.";

    /**
     * Validates version of imported configuration.
     *
     * @param version of configuration that is compared with engine version
     * @param path to configuration
     * @throws DqdConfigException if version of imported configuration is incompatible with engine version
     */
    public static void validateDeployingConfigurationVersion(String version, String path) throws DqdConfigException {
        validateVersionInternal(version, DEPLOY_ERR_MSG, path);
    }

    /**
     * Validates version of active configuration before starting up engine.
     *
     * @param version of configuration that is compared with engine version
     * @throws DqdConfigException if version of active configuration is incompatible with engine version
     */
    public static void validatorActiveConfigurationVersion(String version) throws DqdConfigException {
        // The active configuration has no deploy path, so an empty path goes into the exception.
        validateVersionInternal(version, START_ENGINE_ERR_MSG, "");
    }

    private static void validateVersionInternal(String version, String errMessage, String path) throws DqdConfigException {
        // The engine version is rebuilt from its short string, so only the parts that form keeps
        // take part in the compatibility check.
        VersionInfo actual = getActualVersion();
        VersionInfo config = new VersionInfo(version);
        if (!actual.isCompatible(config)) {
            // Constructor order is configuration version, then engine version.
            throw new DqdConfigInvalidVersionException(path, getErrorMessage(errMessage, actual, config), config, actual);
        }
    }

    private static String getErrorMessage(String msg, VersionInfo actual, VersionInfo config) {
        final StringBuilder sb = new StringBuilder(msg).append('\n');
        // The error message lists both versions in short form, each on its own line under the base
        // message.
        sb.append("Actual version of engine is: ").append(actual.toShortVersionString()).append('\n');
        sb.append("Configuration version is: ").append(config.toShortVersionString());
        return sb.toString();
    }

    /**
     * Gets actual version of engine, simplifies and returns it.
     *
     * @return VersionInfo instance for actual version of engine
     */
    private static VersionInfo getActualVersion() {
        VersionInfo actual = PluginConfiguration.getInstance().getPurityVersion();
        VersionInfo cleared = new VersionInfo(actual.toShortVersionString());
        return cleared;
    }

    /**
     * Gets version of configuration from the "version" attribute or the "version" element,
     * falling back to the default version.
     *
     * @param el configuration element
     * @return version information
     */
    public static String getVersionFromConfig(Element el) {
        // A non-null attribute wins over a child element.
        final String version = XmlDomUtil.getAttributeValue(el, "version");
        if (version != null) {
            return version;
        } else {
            final Element verElm = XmlDomUtil.getSingleChild(el, "version", false);
            if (verElm == null) {
                return DEFAULT_VERSION;
            } else {
                // The text content is returned without trimming, so surrounding whitespace reaches
                // the VersionInfo parser.
                return verElm.getTextContent();
            }
        }
    }
}
