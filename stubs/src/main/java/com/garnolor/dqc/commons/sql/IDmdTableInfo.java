// Stand-in for the host platform: one table found in the database metadata.
package com.garnolor.dqc.commons.sql;

public interface IDmdTableInfo {

    String getName();

    String getType();
}
