/*
 * Base for datamart DAOs that binds a generic table DAO to the database transaction held by a
 * DqdDatamartTransaction and turns database exceptions into DqdException.
 */
package com.garnolor.dqd.datamart;

import com.garnolor.core.persistence.v2.AtaDbDao;
import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqd.commons.exceptions.DqdException;

public abstract class DqdDao<T> extends AtaDbDao<T, DqdException> {

    public DqdDao(DqdDatamartTransaction transaction, AtaDbTableAccessor tableAccessor) {
        // Every DAO built from the same DqdDatamartTransaction works inside its one underlying
        // transaction.
        super(transaction.getTransaction(), tableAccessor);
    }

    @Override
    protected DqdException wrapException(AtaDbException e) {
        return new DqdException(e);
    }

}
