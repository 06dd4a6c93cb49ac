// Stand-in for the host platform: a server configuration error, raised by component init/start.
package com.garnolor.dqc.server.config;

public class ConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }
}
