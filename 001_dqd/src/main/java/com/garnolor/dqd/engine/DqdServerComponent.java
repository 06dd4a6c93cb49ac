/*
 * Holds the server configuration for a component that deploys one or more engines. The server
 * fills it through setters, calls validate to collect messages, and calls init to build a
 * DqdServerComponentInstance. That instance reads the engine list from this object and performs
 * the real checks. The component needs the WebConsole capability and offers the engine interface's
 * class name as a capability. The REST configuration bean is only read by validate, which warns
 * when it is set. The instance built by init never reads it.
 */
package com.garnolor.dqd.engine;

import com.garnolor.dqc.commons.annotations.DataSource;
import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.Obsolete;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;
import com.garnolor.dqc.web.security.DefaultSecurity;
import com.garnolor.dqc.web.security.HandlerSecurity;
import com.garnolor.dqd.core.IDqdEngine;

/**
 * A deployed DQD instance managing one or more DQD engines.
 *
 *
 */
@ServerComponent(
    category = @ServerComponentCategory("server.component.category.dqd"),
    order = 125
)
@Invisible
@Obsolete
public class DqdServerComponent extends BaseServerComponent implements IValidatedConfigElement {
    /**
     * Passed to the instance as is. Missing names, duplicate names or labels, and blank datamarts
     * are rejected there, not here.
     */
    private DqdEngineBean[] engines;
    /**
     * Null unless configured. A non-null value only triggers a validation warning.
     */
    private DqdRestConfigBean restConfiguration;
    
    /**
     * Create an instance.
     */
    public DqdServerComponent() {
    }

    /* Public API — Component Diagram Configuration Items */
    
    /**
     * DQD engines managed by this component.
     * 
     * @component
     */
    @Required
    public DqdEngineBean[] getEngines() {
        // Returns the stored array itself, and the instance keeps this same reference.
        return engines;
    }

    /**
     * @see #getEngines()
     */
    public void setEngines(DqdEngineBean[] engines) {
        this.engines = engines;
    }

    /**
     * REST API configuration.
     * @component
     */
    @Deprecated
    @Invisible
    @Obsolete
    public DqdRestConfigBean getRestConfiguration() {
        return restConfiguration;
    }
    /**
     * @see #getRestConfiguration()
     */
    public void setRestConfiguration(DqdRestConfigBean restConfiguration) {
        this.restConfiguration = restConfiguration;
    }

    /* Public API — Implementation */
    
    @Override
    public String[] requiredCapabilities() {
        // The instance still checks that a console service exists before registering pages.
        return new String[]{"WebConsole"};
    }

    @Override
    public String[] providedCapabilities() {
        // Advertises the engine interface by its fully qualified class name.
        return new String[]{IDqdEngine.class.getName()};
    }
    
    @Override
    public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException {
        // The instance constructor validates the engine beans and the licence, so bad
        // configuration makes init fail with ConfigException.
        return new DqdServerComponentInstance(serverConfig, logger, this);
    }

    @Override
    public void validate(IValidationContext ctx, PathContext path) {
        // Only a warning, pointed at the restConfiguration property path, so the component can
        // still start.
        if (restConfiguration != null) {
            ctx.addMessage(Severity.WARNING, "dqd.server.usedObsoleteDqdRestConfig", null, path.addProperty("restConfiguration"));
        }
    }
    
    /**
     * A DQD engine configuration.
     */
    public static class DqdEngineBean {
        /**
         * Defaults to "DQD", so one bean may leave it unset. Two beans both left at the default
         * collide as duplicate names in the instance.
         */
        private String name = "DQD";
        /**
         * Null means the name is used instead, both for the instance's label uniqueness check and
         * for console display.
         */
        private String label;
        private String configFile;
        /**
         * Passed unchanged to the engine constructor, null included.
         */
        private String engineRuntimeConfigFile;
        /**
         * Must be non-blank, or the instance constructor throws ConfigException naming the engine.
         */
        private String datamart;
        /**
         * Empty by default. It is combined with the datamart into the engine's datamart
         * configuration.
         */
        private String datamartPrefix = "";
        
        /**
         * Create an instance.
         */
        public DqdEngineBean() {
        }
        
        /**
         * Unique name of the engine.
         */
        @Required
        public String getName() {
            return name;
        }

        /**
         * @see #getName()
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Name of the engine for display.
         * @component
         */
        public String getLabel() {
            return label;
        }
        /**
         * A null label falls back to the name, so label-less engines with distinct names pass the
         * label check. A label equal to another engine's name clashes with that engine if it has
         * no label.
         */
        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * DQD config file.
         * @component
         */
        @Required
        @FileName(existing=false)
        @DisableProtocol(resource=true)
        public String getConfigFile() {
            return configFile;
        }

        /**
         * @see #getConfigFile()
         */
        public void setConfigFile(String configFile) {
            this.configFile = configFile;
        }
        
        /**
         * DQD engine runtime config file, {@code null} for default configuration.
         * @component
         */
        @FileName(existing=false)
        @DisableProtocol(resource=true)
        public String getEngineRuntimeConfigFile() {
            return engineRuntimeConfigFile;
        }

        /**
         * @see #getEngineRuntimeConfigFile()
         */
        public void setEngineRuntimeConfigFile(String engineRuntimeConfigFile) {
            this.engineRuntimeConfigFile = engineRuntimeConfigFile;
        }
        
        /**
         * Datamart to read data from.
         * @component
         */
        @Required
        @DataSource
        public String getDatamart() {
            return datamart;
        }

        /**
         * @see #getDatamart()
         */
        public void setDatamart(String datamart) {
            this.datamart = datamart;
        }

        /**
         * Prefix for all datamart tables.
         * @component
         */
        public String getDatamartPrefix() {
            return datamartPrefix;
        }

        /**
         * @see #getDatamartPrefix()
         */
        public void setDatamartPrefix(String datamartPrefix) {
            this.datamartPrefix = datamartPrefix;
        }
    }
    
    /**
     * REST API configuration.
     * 
     * @component
     * @deprecated No longer used
     */
    @Deprecated
    public static class DqdRestConfigBean {
        /**
         * Listener name used when none is configured.
         */
        private static final String DEFAULT_LISTENER = "default";
        
        private String listener = DEFAULT_LISTENER;
        /**
         * Each bean starts with its own DefaultSecurity instance.
         */
        private HandlerSecurity handlerSecurity = new DefaultSecurity();
        
        /**
         * Create an instance.
         */
        public DqdRestConfigBean() {
        }

        /**
         * Listener to use
         * 
         * @component
         */
        @Required
        public String getListener() {
            return listener;
        }

        /**
         * @see #getListener()
         */
        public void setListener(String listener) {
            this.listener = listener;
        }

        /**
         * Authorization and authentication options for the REST API.
         * 
         * @component 
         */
        @Required
        public HandlerSecurity getHandlerSecurity() {
            return handlerSecurity;
        }

        /**
         * @see #getHandlerSecurity()
         */
        public void setHandlerSecurity(HandlerSecurity handlerSecurity) {
            this.handlerSecurity = handlerSecurity;
        }
    }
}
