// Stand-in for the host platform: the name of the metadata file beside a data file.
package com.garnolor.dqc.commons.metadata;

public class MetaDataUtil {
    public static String getMdFileName(String dataFileName) {
        return dataFileName + ".md";
    }
}
