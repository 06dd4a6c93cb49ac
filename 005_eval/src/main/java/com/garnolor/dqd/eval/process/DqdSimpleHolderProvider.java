/*
 * Maps each registered entity to a holder made by the supplied creator, and hands holders out by
 * entity or by entity name. dispose releases every holder that implements IDisposableHandler.
 */
package com.garnolor.dqd.eval.process;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.model.DqdModelEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class DqdSimpleHolderProvider implements IDqdHolderProvider {
    private final Function<DqdProcRecordFormat, IDqdHolder> holderCreator;

    /**
     * One holder per entity. Registering an entity again replaces its holder without disposing the
     * old one.
     */
    private final Map<DqdModelEntity, IDqdHolder> recordHolders = new HashMap<>();

    public DqdSimpleHolderProvider(Function<DqdProcRecordFormat, IDqdHolder> holderCreator) {
        this.holderCreator = holderCreator;
    }

    public void registerEntity(DqdModelEntity entity, DqdProcRecordFormat format) {
        // A new holder is created on every call.
        this.recordHolders.put(entity, this.holderCreator.apply(format));
    }

    @Override
    public IDqdHolder getHolder(DqdModelEntity entity) throws DqdException {
        // An unregistered entity yields null, unlike the name lookup below, which throws.
        return this.recordHolders.get(entity);
    }

    public IDqdHolder getHolder(String id) throws DqdException {
        // A linear scan. If two entities share a name, whichever the HashMap iterates first wins.
        for (Map.Entry<DqdModelEntity, IDqdHolder> me : this.recordHolders.entrySet()) {
            if (id.equals(me.getKey().getName())) {
                return me.getValue();
            }
        }

        // Thrown when no registered entity has the given name.
        throw new DqdException("the holder for entity '" + id + "' not found");
    }

    public void dispose() {
        for (IDqdHolder holder : this.recordHolders.values()) {
            // Holders that do not implement IDisposableHandler are skipped.
            if (holder instanceof IDisposableHandler) {
                try {
                    ((IDisposableHandler) holder).dispose();
                } catch (Exception e) {
                    // ignored so that the remaining holders still get disposed
                }
            }
        }
    }
}
