/*
 * Looks up a holder either from a model entity or by resource name; both lookups can throw
 * DqdException.
 */
package com.garnolor.dqd.commons;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.model.DqdModelEntity;

public interface IDqdHolderProvider {
    public IDqdHolder getHolder(DqdModelEntity ent) throws DqdException;

    public IDqdHolder getHolder(String resourceName) throws DqdException;
}
