// Stand-in for the host platform: one table found in the database metadata (callers only count
// the tables found).
package com.garnolor.dqc.commons.sql;

public interface IDmdTableInfo {
}
