// Stand-in for the host platform: Spark settings of a launch. Spark runs in this JVM
// (local[*]) unless a master is given; Kryo is the serializer unless another one is given.
package com.garnolor.dqc.spark.launcher;

import java.util.Map;

import org.apache.spark.SparkConf;
import org.apache.spark.serializer.KryoSerializer;

public final class SparkLauncherUtil {

    private SparkLauncherUtil() {
    }

    /**
     * @param props Spark settings, may be null; "spark.*" system properties are read too, as
     *              spark-submit hands its settings to the driver that way
     */
    public static SparkConf createSparkConf(Map<String, String> props) {
        SparkConf conf = new SparkConf();
        if (props != null) {
            for (Map.Entry<String, String> e : props.entrySet()) {
                conf.set(e.getKey(), e.getValue());
            }
        }
        conf.setIfMissing("spark.master", "local[*]");
        conf.setIfMissing("spark.app.name", "DQC");
        conf.setIfMissing("spark.serializer", KryoSerializer.class.getName());
        return conf;
    }

    public static void restrictExecutors(SparkConf conf, int limit) {
        if (limit > 0) {
            conf.set("spark.executor.instances", String.valueOf(limit));
            conf.set("spark.dynamicAllocation.maxExecutors", String.valueOf(limit));
        }
    }
}
