package com.garnolor.dqd.pipeline.executor.dt;

import com.garnolor.dqd.commons.io.dt.DqdDtSerializer;

/**
 * Drill-through related objects. Included objects refer to same data (the same model and transaction).
 *
 */
public class DqdDtDataObjects {
    /** Drill-through data table. */
    private final DrillThroughDataFao dataFao;
    /** Drill-through relationship table. */
    private final DrillThroughRelFao relFao;
    /** Values serializer. */
    private final DqdDtSerializer serializer;

    /**
     * serializer may be null, because FileBasedDrillThrough passes null when the central entity
     * has no relationships; the writer then leaves bin_subentity empty.
     */
    public DqdDtDataObjects(DrillThroughDataFao dataFao, DrillThroughRelFao relFao, DqdDtSerializer serializer) {
        this.dataFao = dataFao;
        this.relFao = relFao;
        this.serializer = serializer;
    }

    public DrillThroughDataFao getDataFao() {
        return dataFao;
    }

    public DrillThroughRelFao getRelFao() {
        return relFao;
    }

    public DqdDtSerializer getSerializer() {
        return serializer;
    }
}
