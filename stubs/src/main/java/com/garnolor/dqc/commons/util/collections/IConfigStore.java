// Stand-in for the host platform: a store of string settings, read and written by key.
package com.garnolor.dqc.commons.util.collections;

public interface IConfigStore {

    String getValue(String key);

    void setValue(String key, String value);
}
