/*
 * Registers the classes that Spark's Kryo serializer writes for this engine: processing records,
 * keys, filter combinations, aggregation results, sampling data and a few Hadoop and JDK types.
 * Spark calls registerClasses on each Kryo instance it creates when this class is configured as
 * its registrator.
 */
package com.garnolor.dqd.spark.util;

import com.garnolor.dqc.hadoop.data.RecordWritable;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.process.DqdProcRecord;
import com.garnolor.dqd.internal.engine.process.DqdFilterCombination;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.FilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.ProcessedFilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecRef;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecordRepository;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SampleImpl;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SamplingRecord;
import com.garnolor.dqd.spark.engine.process.tasks.filters.FilterCombination;
import com.esotericsoftware.kryo.Kryo;

import java.util.HashMap;

import org.apache.hadoop.io.LongWritable;
import org.apache.spark.serializer.KryoRegistrator;

public class DqdKryoRegistrator implements KryoRegistrator {

	/**
	 * Kryo gives each class a numeric ID in registration order, so the writing and reading sides
	 * need the same sequence; adding a class anywhere but the end shifts the IDs after it.
	 */
	public void registerClasses (Kryo kryo){
		kryo.register(DqdProcRecord.class);
		kryo.register(ListKey.class);
		// Array types are distinct classes in Kryo, so Object[] needs its own registration apart
		// from any element type.
		kryo.register(Object[].class);
		kryo.register(FilterCombination.class);
		kryo.register(LongWritable.class);
		kryo.register(RecordWritable.class);
		kryo.register(DqdFilterCombination.DqdAggregationResults.class);
		kryo.register(SamplingRecord.class);
		kryo.register(FilterSample.class);
		kryo.register(RecordRepository.class);
		kryo.register(RecordRepository.RecordEntry.class);
		kryo.register(SampleImpl.class);
		kryo.register(RecRef.class);
		kryo.register(ProcessedFilterSample.class);

		// util
		kryo.register(HashMap.class);

	}
}
