package com.garnolor.dqd.datamart.dao;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbOrderBy;
import com.garnolor.core.persistence.v2.AtaDbQueryParameters;
import com.garnolor.core.persistence.v2.AtaDbTableAccessor;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.DqdDao;
import com.garnolor.dqd.datamart.DqdDatamartTransaction;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;

import java.util.Date;

/**
 * DAO for {@code F_PRCSNG} table.
 *
 */
public class DqdFactProcessingDao extends DqdDao<DqdFactProcessingDaoBean> {
    
    public DqdFactProcessingDao(DqdDatamartTransaction transaction, AtaDbTableAccessor accessor) {
        super(transaction, accessor);
    }
    
    /**
     * Column order here fixes the slot positions used by makeDaoBean and makeRow, so adding or
     * moving a column means changing all three methods.
     */
    public static Table getTableDefinition() {
        Table t = new Table("F_PRCSNG");
        t.addColumn("prcsng_id", Long.TYPE);
        t.addColumn("ssystem_id", Long.TYPE);
        t.addColumn("prcsng_tmstp", Date.class);
        
        t.setPrimaryKeyColumn("prcsng_id");
        return t;
    }
    
    @Override
    protected DqdFactProcessingDaoBean makeDaoBean(Object[] row) {
        DqdFactProcessingDaoBean bean = new DqdFactProcessingDaoBean();
        // Each cast follows the column type declared above; a value of another type fails with
        // ClassCastException.
        bean.setId((Long)row[0]);
        bean.setSystemId((Long)row[1]);
        bean.setTimestamp((Date)row[2]);
        
        return bean;
    }
    
    @Override
    protected Object[] makeRow(DqdFactProcessingDaoBean bean) {
        Object[] row = new Object[3];
        row[0] =    bean.getId();
        row[1] = bean.getSystemId();
        row[2] = bean.getTimestamp();
        
        return row;
    }
    
    /**
     * Performs INSERT of processing to the database.
     * 
     * @param dqdFactProcessingDaoBean  bean to insert
     * @return  processing identificator
     * @throws DqdException 
     */
    @Override
    public long insert(DqdFactProcessingDaoBean dqdFactProcessingDaoBean) throws DqdException {
        try {
            Object[] orc = makeRow(dqdFactProcessingDaoBean);
            accessor.insert(orc);

            // Returns whatever sits in slot 0 after the accessor insert; a null id throws
            // NullPointerException when unboxed to long.
            return (Long) orc[0];
            
        } catch(AtaDbException ex) {
            throw wrapException(ex);
        }
    }

    /**
     * Find processing by identifier.
     * 
     * @param processingId processing identifier
     * @return processing
     * @throws DqdException if underlaying transaction fails
     */
    public DqdFactProcessingDaoBean findById(long processingId) throws DqdException {
        return findFirst("prcsng_id", processingId);
    }
    
    /**
     * Find last processing for system.
     * 
     * @param systemId  system identifier
     * @return processing
     * @throws DqdException in case of failure
     */
    public DqdFactProcessingDaoBean findLastForSystem(long systemId) throws DqdException {
        AtaDbQueryParameters params = new AtaDbQueryParameters();
        params.addParameter("ssystem_id", systemId);
        
        // Ordering by id makes "last" the highest prcsng_id, which can differ from the newest
        // timestamp picked by findLatestForSystem.
        AtaDbOrderBy orderBy = new AtaDbOrderBy("prcsng_id", AtaDbOrderBy.AtaDbSortType.DESC);
        
        return findFirst(params, orderBy);
    }
    
    /**
     * Find the most recent processing for a given system.
     *
     * @param systemId system identifier
     * @return most recent processing
     * @throws DqdException if underlying transaction fails
     */
    public DqdFactProcessingDaoBean findLatestForSystem(long systemId) throws DqdException {
        AtaDbQueryParameters params = new AtaDbQueryParameters();
        params.addParameter("ssystem_id", systemId);
        
        // Orders by prcsng_tmstp rather than prcsng_id, so the result follows the processing time,
        // not the id sequence.
        AtaDbOrderBy orderBy = new AtaDbOrderBy("prcsng_tmstp", AtaDbOrderBy.AtaDbSortType.DESC);
        
        return findFirst(params, orderBy);
    }
    
}
