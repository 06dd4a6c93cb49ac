/*
 * Builds a DqdDatamartVersionValidator over an opened Connector, either from a data source name,
 * which is looked up and prefix-checked through DqdDbLayer, or from a data source given directly.
 * SQL errors while opening become DqdException.
 */
package com.garnolor.dqd.datamart.db.versioning;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.datamart.db.DqdDbLayer;

import java.sql.SQLException;

public class DqdDatamartVersionValidatorFactory {

    public static DqdDatamartVersionValidator create(String datamartDataSource, String prefix, IDqdContext context) throws DqdException {
        IDataSource dataSource = DqdDbLayer.getDataSource(datamartDataSource, prefix, context);

        return create(dataSource, prefix, context);
    }


    /**
     * This overload skips prefix validation and only maps a null prefix to an empty one.
     */
    public static DqdDatamartVersionValidator create(IDataSource dataSource, String prefix, IDqdContext context) throws DqdException {
        prefix = (prefix != null) ? prefix : "";

        Connector connector = null;

        try {
            connector = Connector.getConnector(dataSource);

            // The validator takes over the open connector, and its dispose method closes it.
            connector.open(false);
        } catch (SQLException e) {
            throw new DqdException(e);
        }

        return new DqdDatamartVersionValidator(prefix, connector);
    }
}
