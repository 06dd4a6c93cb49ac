/*
 * Yields one value taken from or computed over a given processing record.
 */
package com.garnolor.dqd.commons;

public interface IDqdProcBinding {
    public Object getValue(IDqdProcRecord  record);
}
