/*
 * Prepares drill-through file objects for every source model of every system in a configuration
 * and hands out CSV writers for them. For each model, the constructor builds a data table, a
 * relationship table and an optional serializer under dtRoot/systemCode/modelCode, keyed by the
 * model's full code. createWriter looks up that entry, opens both files and wraps them, together
 * with the shared id-to-code linker, in a FileDrillThroughWriter.
 */
package com.garnolor.dqd.pipeline.executor.dt;

import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.dt.DqdDtSerializer;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.pipeline.executor.eval.IdToCodeLinker;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * File based runtime object for drill-through results.
 * 
 */
public class FileBasedDrillThrough implements IDqdDrillThroughRuntime<FileDrillThroughWriter> {
    /**
     * Keyed by model full code; filled once in the constructor and only read afterwards, so
     * repeated createWriter calls for one model reuse the same file access objects.
     */
    private final Map<String, DqdDtDataObjects> model2tables = new HashMap<String, DqdDtDataObjects>();
    private final IdToCodeLinker linker;

    /**
     * Constructor initialize all objects for models in configurations.
     * 
     * @param configuration configuration
     * @param dtRoot root resource of the drill-through data
     * @param linker id to code linker
     */
    public FileBasedDrillThrough(IDqdConfiguration configuration, IResource dtRoot, final IdToCodeLinker linker) throws DqdConfigException {
        this.linker = linker;
        for (IDqdConfiguration.IDqdSystem system : configuration.getSystems()) {
            for (IDqdConfiguration.IDqdSourceModel model : system.getModels()) {
                DqdDtDataObjects dt = createDtDataObjects(model, dtRoot);
                // put returns the previous entry, so a second model with the same full code aborts
                // construction with a DqdConfigException.
                DqdDtDataObjects old = this.model2tables.put(model.getFullCode(), dt);
                if (old != null) {
                    throw new DqdConfigException(null, "Duplicate model (fullCode: " + model.getFullCode() + ")");
                }
            }
        }
    }

    /**
     * Create DT objects for the given model.
     * 
     * @param model model
     * @param dtRoot root resource
     * @return DT objects
     */
    private DqdDtDataObjects createDtDataObjects(IDqdConfiguration.IDqdSourceModel model, IResource dtRoot) {
        if (model.getId() == null) {
            throw new IllegalArgumentException(MessageFormat.format("Cannot create DT data objects for model {0} with null id.", model.getCode()));
        }
        IResource modelRoot = dtRoot.getChildResource(model.getSystem().getCode() + "/" + model.getCode());
        DrillThroughDataFao dataFao = new DrillThroughDataFao(modelRoot, model.getCentralEntity());
        DrillThroughRelFao relFao = new DrillThroughRelFao(modelRoot);
        DqdDtSerializer serializer = null;
        // The serializer is made only when the central entity has relationships; otherwise it
        // stays null and the writer leaves the sub-entity column empty.
        if (model.getCentralEntity().getRelationships().size() > 0) {
            serializer = new DqdDtSerializer(model.getCentralEntity());
        }
        return new DqdDtDataObjects(dataFao, relFao, serializer);
    }

    @Override
    public FileDrillThroughWriter createWriter(IDqdConfiguration.IDqdSourceModel model) throws DqdException {
        try {
            DqdDtDataObjects dtDataObjects = this.model2tables.get(model.getFullCode());
            DrillThroughDataFao dataAcc = dtDataObjects.getDataFao();
            DrillThroughRelFao relAcc = dtDataObjects.getRelFao();
            dataAcc.create();
            // If opening the relationship file fails, the data file that is already open is closed
            // before rethrowing, so no handle is left open; the IOException is then wrapped as a
            // DqdException below.
            try {
                relAcc.create();
            } catch (IOException e) {
                dataAcc.close();
                throw e;
            }
            int columnCount = model.getCentralEntity().getColumns().size();
            return new FileDrillThroughWriter(dataAcc, relAcc, dtDataObjects.getSerializer(), columnCount, linker);
        } catch (IOException e) {
            throw new DqdException(e);
        }
    }

}
