// Stand-in for the host platform: a data source handing out connections of a javax.sql.DataSource
// (by default one that opens them through java.sql.DriverManager).
package com.garnolor.dqc.commons.sql;

import com.garnolor.dqc.internal.commons.sql.AtcDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DataSourceImpl implements IDataSource {

    private final DataSource delegate;

    private DataSourceImpl(DataSource delegate) {
        this.delegate = delegate;
    }

    public static DataSourceImpl create(DataSource delegate, DataSourceConfiguration configuration, IDatabaseDriver driver) {
        return new DataSourceImpl(delegate);
    }

    public static DataSourceImpl create(DataSourceConfiguration configuration, IDatabaseDriver driver) {
        return create(new AtcDataSource(configuration, driver), configuration, driver);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return delegate.getConnection();
    }
}
