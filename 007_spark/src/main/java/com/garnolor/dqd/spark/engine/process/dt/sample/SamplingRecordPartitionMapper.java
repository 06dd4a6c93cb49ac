/*
 * Wraps each central-entity record that fails at least one main-dimension rule or aggregation in a
 * SamplingRecord that carries the indexes it fails and a random draw. call builds one
 * SamplingRecordGenerator per partition, seeded with seedRoot plus the partition index, so the
 * draws repeat for the same data, partitioning and record order. The generator reuses two index
 * buffers across records and copies only the filled prefix into each SamplingRecord.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample;

import com.garnolor.dqc.tasks.common.spark.IRddFunction2;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.internal.engine.process.dt.MainDimensionRuleResolver;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SamplingRecord;
import com.garnolor.dqd.spark.util.Generator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

/**
 * Spark mapping function that wraps {@link IDqdProcRecord} in {@link SamplingRecord} and determines
 * participation of current record in rules and aggregation functions and it's randomness 
 *
 */
public class SamplingRecordPartitionMapper implements IRddFunction2<Integer, Iterator<IDqdProcRecord>, Iterator<SamplingRecord>> {

  private final long seedRoot;
  private final MainDimensionRuleResolver[] mainDimRuleResolvers;
  private final int aggsCount;

  public SamplingRecordPartitionMapper(long seedRoot, MainDimensionRuleResolver[] mainDimRuleResolvers, int aggsCount) {
    this.seedRoot = seedRoot;
    this.mainDimRuleResolvers = mainDimRuleResolvers;
    this.aggsCount = aggsCount;
  }

  @Override
  public Iterator<SamplingRecord> call(Integer partitionIdx, Iterator<IDqdProcRecord> recordIterator) throws Exception {
    // Example: seedRoot 100 and partition 3 give seed 103.
    return new SamplingRecordGenerator(this.seedRoot + partitionIdx, recordIterator);
  }

  /**
   * Inner, not static, so it reads the outer mainDimRuleResolvers and aggsCount; the buffers are
   * sized to hold every rule and aggregation index at once.
   */
  public class SamplingRecordGenerator extends Generator<SamplingRecord, IDqdProcRecord> {

    private final Random randomGen;
    private final int[] rulesParticipation = new int[mainDimRuleResolvers.length];
    private final int[] aggsParticipation = new int[aggsCount];

    private int rulesParticipationLength = 0;
    private int aggsParticipationLength = 0;

    public SamplingRecordGenerator(long seed, Iterator<IDqdProcRecord> iterator) {
      super(iterator);
      this.randomGen = new Random(seed);
    }


    @Override
    protected SamplingRecord map(IDqdProcRecord record) {
      SamplingRecord recordWithParticipation = null;
      boolean selected = false;
      for (int i = 0; i < mainDimRuleResolvers.length; i++) {
        if (mainDimRuleResolvers[i].isInvalid(record)) {
          rulesParticipation[rulesParticipationLength++] = i;
          selected = true;
        }
      }
      for (int i = 0; i < aggsCount; i++) {
        if (!record.getAggResult(i)) {
          aggsParticipation[aggsParticipationLength++] = i;
          selected = true;
        }
      }

      // The lengths can only be non-zero here, since every index written also sets selected, so
      // resetting them inside this branch is enough.
      if (selected) {
        int[] finalRulesParticipation = Arrays.copyOf(rulesParticipation, rulesParticipationLength);
        int[] finalAggsParticipation = Arrays.copyOf(aggsParticipation, aggsParticipationLength);
        // A random value is drawn only for selected records, so the sequence of draws depends on
        // which records are selected.
        recordWithParticipation = new SamplingRecord(randomGen.nextDouble(), record, finalRulesParticipation, finalAggsParticipation);
        rulesParticipationLength = 0; // jump back to position 0 (instead of creating
                                      // new int array)
        aggsParticipationLength = 0;
      }
      return recordWithParticipation;
    }
  }
}
