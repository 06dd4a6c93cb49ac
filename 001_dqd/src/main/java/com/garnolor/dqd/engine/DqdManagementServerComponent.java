/*
 * Server component in the dqd category at order 126, marked invisible and obsolete, that requires
 * the `HttpServer` capability. `init` turns the configured listener setting into a running
 * `DqdManagementServerComponentInstance`, bound to the server config and logger.
 */
package com.garnolor.dqd.engine;

import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.Obsolete;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;

@ServerComponent(category = @ServerComponentCategory("server.component.category.dqd"), order = 126)
@Invisible
@Obsolete
public class DqdManagementServerComponent extends BaseServerComponent {

    /**
     * Comma-separated listener names; the instance splits this value and trims each name when it
     * starts.
     */
    private String listener;

    @Required
    public String getListener() {
        return listener;
    }

    public String[] requiredCapabilities() {
        return new String[]{"HttpServer"};
    }

    /**
     * Setter paired with the required getter, which is how the configuration framework fills the
     * listener value.
     */
    public void setListener(String listener) {
        this.listener = listener;
    }

    @Override
    public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException {
        return new DqdManagementServerComponentInstance(serverConfig, this, logger);
    }
}
