package com.garnolor.dqd.config.tasks.output.beans;

import com.garnolor.dqd.config.tasks.IDqdOutputTaskConfig;

/**
 * Base implementation of marker interface. Used to enable implementing classes to configure specific bean properties.
 *
 */
public abstract class DqdOutputTaskBeanBase implements IDqdOutputTaskConfig {
}
