/*
 * Compares two runtime configurations, treating the first as old and the second as new, and
 * returns a list of path and message differences. When both are null, the list is empty. When only
 * one is null, a single root entry says the configuration was created or removed. Otherwise only
 * the data-source arrays are compared.
 */
package com.garnolor.dqd.internal.engine.config;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DqdRuntimeConfigComparator {

  public static List<RuntimeConfigurationDiff> compareConfigs(RuntimeConfiguration rc1, RuntimeConfiguration rc2) {
    DqdRuntimeConfigComparator cmp = new DqdRuntimeConfigComparator();
    return cmp.compare(rc1, rc2);
  }

  public List<RuntimeConfigurationDiff> compare(RuntimeConfiguration rc1, RuntimeConfiguration rc2) {
    List<RuntimeConfigurationDiff> diffs = new ArrayList<>();

    if (rc1 == null && rc2 == null) {
      return diffs;
    }
    else if (rc1 == null) {
      diffs.add(new RuntimeConfigurationDiff("/", "Runtime config created"));
    }
    else if (rc2 == null) {
      diffs.add(new RuntimeConfigurationDiff("/", "Runtime config removed"));
    }
    else {
      // Data sources
      compareArrays(diffs, rc1.getDataSources(), rc2.getDataSources(), "/dataSources");
    }

    return diffs;
  }

  private <T> void compareArrays(List<RuntimeConfigurationDiff> diffs, T[] l1, T[] l2, String path) {
    if (l1 == null && l2 == null)
      return;
    else if (l1 == null)
      diffs.add(new RuntimeConfigurationDiff(path, "Created"));
    else if (l2 == null)
      diffs.add(new RuntimeConfigurationDiff(path, "Removed"));
    else {
      // A length change yields one entry and skips the per-element comparison. Equal lengths are
      // compared by position with ObjectUtils.objectsEqual. Example: two three-element arrays
      // differing at index 1 give "/dataSources[1]" with "Changed".
      if (l1.length != l2.length) {
        diffs.add(new RuntimeConfigurationDiff(path, "Number of elements changed"));
      }
      else {
        for (int i = 0; i < l1.length; i++) {
          if (!ObjectUtils.objectsEqual(l1[i], l2[i])) {
            diffs.add(new RuntimeConfigurationDiff(path + "[" + i + "]", "Changed"));
          }
        }
      }
    }
  }
}
