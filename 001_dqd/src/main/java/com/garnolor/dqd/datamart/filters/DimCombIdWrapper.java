/*
 * Holds a set of dimension combination IDs as a value object. Constructors seed the set, callers
 * add or query IDs, and equality and hashing depend only on the set contents, so two wrappers with
 * the same IDs in any order are equal and can serve as map keys. A wrapper built from an empty
 * collection holds the -1 sentinel instead.
 */
package com.garnolor.dqd.datamart.filters;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Class for working with multiple dimension combination IDs.
 *
 */
public class DimCombIdWrapper {
    /**
     * Sentinel ID used when a wrapper would otherwise hold no combination.
     */
    public static final Long NO_COMB_ID_VAL = -1L;
    
    /**
     * Shared instance holding only the sentinel; it can be changed through addDimCombId or the
     * live set, and every user would see such a change.
     */
    public static final DimCombIdWrapper NO_COMB_ID = new DimCombIdWrapper(Arrays.asList(NO_COMB_ID_VAL));
            
    private Set<Long> dimCombIds;

    public DimCombIdWrapper(Long id) {
        this.dimCombIds = new HashSet<Long>();
        dimCombIds.add(id);
    }
    
    public DimCombIdWrapper(Collection<Long> dimCombIds) {
        // Copying into a HashSet collapses duplicates, so [5, 5, 7] becomes {5, 7}.
        this.dimCombIds = new HashSet<Long>(dimCombIds);
        if (this.dimCombIds.isEmpty()) {
            this.dimCombIds.add(NO_COMB_ID_VAL);
        }
    }
    
    /**
     * Return IDs of dimension combinations present in this wrapper.
     * 
     * @return IDs of dimension combinations present in this wrapper.
     */
    public Collection<Long> getDimCombIds() {
        // Returns the live internal set rather than a copy, so changes made through it alter this
        // wrapper and its hash code.
        return dimCombIds;
    }
    
    public Long[] asArray() {
        return dimCombIds.toArray(new Long[dimCombIds.size()]);
    }
    
    /**
     * Add {@code dimCombId} to the set of dimension combination IDs.
     * 
     * @param dimCombId dimension combination ID.
     */
    public void addDimCombId(Long dimCombId) {
        this.dimCombIds.add(dimCombId);
    }
    
    public boolean containsId(Long id) {
        return dimCombIds.contains(id);
    }
    
    /**
     * Returns the only ID when the set has exactly one element and throws when it has more; the
     * final throw is reached only if the set was emptied through the live collection.
     */
    public Long getSingleValue() {
        if (dimCombIds.size() > 1) {
            throw new IllegalStateException("Cannot get a single value from multiple IDs.");
        }
        
        for (Long dimCombId : dimCombIds) {
            return dimCombId;
        }
        
        throw new IllegalStateException("Dim comb id wrapper is empty!");
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof DimCombIdWrapper)) {
            return false;
        }
        
        DimCombIdWrapper oth = (DimCombIdWrapper)obj;
        Set<Long> othDimSet = oth.dimCombIds;
        // Equal sizes plus every element of this set being in the other amounts to set equality.
        if (dimCombIds.size() != othDimSet.size()) {
            return false;
        }
        
        for (Long id : dimCombIds) {
            if (!othDimSet.contains(id)) {
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        // Agrees with equals because Set.hashCode depends only on the elements.
        return dimCombIds.hashCode();
    }
    
    @Override
    public String toString() {
        return dimCombIds.toString();
    }
}
