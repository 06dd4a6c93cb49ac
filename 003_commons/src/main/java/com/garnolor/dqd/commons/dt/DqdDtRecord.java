/*
 * Mirrors a processing record tree: the record's values plus one array of children per property,
 * with each child converted the same way.
 */
package com.garnolor.dqd.commons.dt;

import com.garnolor.dqd.commons.IDqdProcRecord;

import java.util.List;

public class DqdDtRecord {
    private final Object[] data;
    private final DqdDtRecord[][] children;

    public DqdDtRecord(Object[] data, DqdDtRecord[][] children) {
        this.data = data;
        this.children = children;
    }

    /**
     * Recurses into every child list, so the whole descendant tree is converted. children[i]
     * matches list i of getAllChildren(), and the values array is stored exactly as getValues()
     * returns it.
     */
    public DqdDtRecord(IDqdProcRecord record) {
        data = record.getValues();
        List<List<IDqdProcRecord>> allKids = record.getAllChildren();
        children = new DqdDtRecord[allKids.size()][];
        for(int i = 0; i < allKids.size(); ++i) {
            List<IDqdProcRecord> kids = allKids.get(i);
            children[i] = new DqdDtRecord[kids.size()];
            for(int j = 0; j < kids.size(); ++j) {
                children[i][j] = new DqdDtRecord(kids.get(j));
            }
        }
    }

    public Object[] getValues() {
        return data;
    }

    public DqdDtRecord[][] getChildren() {
        return children;
    }
}
