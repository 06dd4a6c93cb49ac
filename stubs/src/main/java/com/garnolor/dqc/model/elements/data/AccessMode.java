package com.garnolor.dqc.model.elements.data;

/**
 * Stand-in for the host platform: how a column or binding is used.
 */
public enum AccessMode {
    READ, WRITE, RW
}
