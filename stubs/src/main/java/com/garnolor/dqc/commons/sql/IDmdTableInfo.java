package com.garnolor.dqc.commons.sql;

/**
 * Stand-in for the host platform: one table found in the database metadata.
 */
public interface IDmdTableInfo {

    String getName();

    String getType();
}
