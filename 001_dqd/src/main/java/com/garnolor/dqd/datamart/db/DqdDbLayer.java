/*
 * Resolves a named datamart data source through the context's database support component, checks
 * the table prefix, and wraps the data source in an AtaDbLayer using the configured batch size.
 * Both createDbLayer overloads treat a null prefix as empty and turn AtaDbException into
 * DqdException; the name-based one goes through getDataSource first.
 */
package com.garnolor.dqd.datamart.db;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.core.IDqdContext;

public class DqdDbLayer {

    public static AtaDbLayer createDbLayer(String datamartDataSource, String prefix, IDqdContext context) throws DqdException {
        try {
            IDataSource dataSource = getDataSource(datamartDataSource, prefix, context);

            return new AtaDbLayer(dataSource, prefix, DqdDbRuntimeParameters.DB_BATCH_SIZE);
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    public static IDataSource getDataSource(String datamartDataSource, String prefix, IDqdContext context) throws DqdException {
        final IDatabaseSupport dbSupport = context.getComponentService(IDatabaseSupport.class);

        // logical datasource
        context.assertNotNull(datamartDataSource, "Attribute dataSource is missing");
        // The name is asserted non-null before the lookup and the result asserted non-null after
        // it, so a missing attribute and an unknown name give different errors.
        IDataSource dataSource = dbSupport.getDataSourceByName(datamartDataSource);
        // data source not found
        context.assertNotNull(dataSource, "Data source {0} not found", datamartDataSource);

        // The normalized prefix is only validated here; callers receive the data source alone and
        // must pass the prefix on themselves.
        prefix = (prefix != null) ? prefix : "";
        validatePrefix(prefix, context);

        return dataSource;
    }

    public static AtaDbLayer createDbLayer(IDataSource dataSource, String prefix, IDqdContext context) throws DqdException {
        try {
            prefix = (prefix != null) ? prefix : "";
            validatePrefix(prefix, context);

            return new AtaDbLayer(dataSource, prefix, DqdDbRuntimeParameters.DB_BATCH_SIZE);
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }


    public static void validatePrefix(String prefix, IDqdContext context) throws DqdConfigException {
        if (prefix != null && prefix.length() > 0) {
            // Lowercasing first lets uppercase letters pass too: "Dm_" checks 'd' and passes,
            // while "1dm" or "_dm" fails; an empty prefix skips the check.
            char c = Character.toLowerCase(prefix.charAt(0));
            // check if first character is lower case letter
            context.assertTrue(Character.getType(c) == Character.LOWERCASE_LETTER, "Prefix must start with letter");
        }
    }
}
