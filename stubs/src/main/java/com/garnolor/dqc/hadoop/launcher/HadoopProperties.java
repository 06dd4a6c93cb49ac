// Stand-in for the host platform: the Hadoop properties file of a launch (java.util.Properties).
// Keys "spark.*" are Spark settings, "cp" the class path to share (see HadoopClasspath), every
// other key a Hadoop configuration setting.
package com.garnolor.dqc.hadoop.launcher;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class HadoopProperties {

    public static final String KEY_CP = "cp";

    private final Properties props;

    private HadoopProperties(Properties props) {
        this.props = props;
    }

    public static HadoopProperties load(File file, ILogger logger) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        logger.info("Hadoop properties loaded from " + file.getAbsolutePath());
        return new HadoopProperties(props);
    }

    public Map<String, String> getSparkProperties() {
        return select(true);
    }

    public Map<String, String> getHadoopProperties() {
        return select(false);
    }

    public HadoopClasspath getCp() {
        return new HadoopClasspath(props.getProperty(KEY_CP));
    }

    private Map<String, String> select(boolean spark) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("spark.") == spark && !key.equals(KEY_CP))
                out.put(key, props.getProperty(key));
        }
        return out;
    }
}
