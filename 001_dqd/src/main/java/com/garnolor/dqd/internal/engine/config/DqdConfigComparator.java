/*
 * Compares two DQD configuration bean trees and collects every difference as a path string plus a
 * formatted message. The static entry point walks preferences, dimensions, rules, systems and
 * master entities. Items in lists are matched by code, and matched pairs are compared field by
 * field, either by the typed compare overloads or by reflection over bean properties. The
 * aggregation, master entity and rule instance trees are first flattened into wrapper lists that
 * remember each item's parent. That way an item that moves in the tree is reported as moved, not
 * as removed and added. All findings go into one builder, in the order the walk visits them.
 */
package com.garnolor.dqd.internal.engine.config;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.ReflectionUtil;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.beans.DqdAggregationBean;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.beans.DqdEntityBean;
import com.garnolor.dqd.config.beans.DqdMasterEntityBean;
import com.garnolor.dqd.config.beans.DqdModelBean;
import com.garnolor.dqd.config.beans.DqdMultiEntityRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBeanBase;
import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigItem;
import com.garnolor.dqd.config.rules.beans.DqdRuleConfigBase;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for comparing two configurations.<br>
 * Configurations are compared by content of fields and the configurations items are matched by codes.
 */
public class DqdConfigComparator {

    /**
     * The messages below are MessageFormat patterns passed to DqdConfigDifferenceBuilder. In each
     * one, {0} is the old side and {1} the new side, so a name change from "A" to "B" reads
     * "changed: A => B".
     */
    public static final String ADDED = "added";
    public static final String REMOVED = "removed";
    public static final String CHANGED = "changed: {0} => {1}";
    public static final String MOVED = "moved to parent: {0} => {1}";
    /**
     * Shown in a move message in place of a parent code when the item sits at the top of its tree,
     * e.g. "moved to parent: <top> => m1".
     */
    public static final String NULL_TOP_PARENT = "<top>";
    public static final String DIFF_IMPLEMENTATION = "different implementation: {0} => {1}";
    public static final String DIFF_ORDER = "different order";

    /**
     * Holds all differences of one comparison. A comparator instance is used for a single run, so
     * results of separate runs never mix.
     */
    private final DqdConfigDifferenceBuilder diffHolder = new DqdConfigDifferenceBuilder();

    /**
     * Compare two configurations.
     * 
     * @param oldConfig
     *            old DQD configuration
     * @param newConfig
     *            new DQD configuration
     * @return difference between old and new configuration
     * @throws DqdException
     *             if the configuration beans cannot be read
     */
    public static DqdConfigDifference<DqdConfigDifference.DqdConfigDiff> compareConfigurations(DqdConfigBean oldConfig, DqdConfigBean newConfig) throws DqdException {
        // A fresh comparator per call keeps the difference list of this call apart from any other.
        DqdConfigComparator comparator = new DqdConfigComparator();
        try {
            comparator.compare(oldConfig, newConfig);
        } catch (ReflectionException e) {
            // Reflection failures from the walk reach the caller wrapped as DqdException.
            throw new DqdException(e);
        }
        return comparator.diffHolder.getDifference();
    }

    /**
     * Sections are visited in a fixed order, and that order is also the order of the reported
     * differences. Dimensions and systems are order-sensitive lists; rules are not.
     */
    private void compare(DqdConfigBean oldConfig, DqdConfigBean newConfig) throws ReflectionException {
        DqdConfigPathContext path = new DqdConfigPathContext();

        compareBean(oldConfig.getPreferences(), newConfig.getPreferences(), path.addElement("preferences"));

        compareArray(oldConfig.getDimensions(), newConfig.getDimensions(), path.addElement("dimensions"), true);

        compareArray(oldConfig.getRules(), newConfig.getRules(), path.addElement("rules"), false);

        compareArray(oldConfig.getSystems(), newConfig.getSystems(), path.addElement("systems"), true);

        // The master entity tree is flattened, so sub-entities are matched by code across the
        // whole tree. A sub-entity moved under another parent is reported by compareParent, not as
        // removed plus added.
        DqdCfgMasterEntity[] oldMEs = getAllMasterEntities(oldConfig);
        DqdCfgMasterEntity[] newMEs = getAllMasterEntities(newConfig);

        compareArray(oldMEs, newMEs, path.addElement("masterEntities"), false);
        // The flattened comparison ignores order, so sibling order is checked here for the top
        // level. Each deeper level is checked inside compare(DqdCfgMasterEntity).
        compareArrayOrder(oldConfig.getMasterEntities(), newConfig.getMasterEntities(), path.addElement("masterEntities"));

    }

    private void compare(DqdRuleConfigBase oldBean, DqdRuleConfigBase newBean, DqdConfigPathContext path) {
        compareBean(oldBean, newBean, path);
    }

    private void compare(DqdRuleConfigBase.DqdInvalidityReasonBean oldBean, DqdRuleConfigBase.DqdInvalidityReasonBean newBean, DqdConfigPathContext path) {
        compareBean(oldBean, newBean, path);
    }

    /**
     * The source is compared by reflection. Aggregations, rule instances and multi-entity rule
     * instances are flattened across the model first. Their parents (aggregation parent or owning
     * entity) are then checked by code.
     */
    private void compare(DqdModelBean oldBean, DqdModelBean newBean, DqdConfigPathContext path) {
        compareValue(oldBean.getName(), newBean.getName(), path.addProperty("name"));
        compareValue(oldBean.getDescription(), newBean.getDescription(), path.addProperty("description"));

        compareBean(oldBean.getSource(), newBean.getSource(), path.addElement("source"));
        compareBean(oldBean.getOutput(), newBean.getOutput(), path.addProperty("output"));

        compareArray(oldBean.getEntities(), newBean.getEntities(), path.addElement("entities"), false);

        compareArray(oldBean.getFilters(), newBean.getFilters(), path.addElement("filters"), true);

        // list of aggregations represents tree, so compare traversed arrays
        DqdCfgAggregation[] oldAggs = getAllAggregations(oldBean);
        DqdCfgAggregation[] newAggs = getAllAggregations(newBean);
        compareArray(oldAggs, newAggs, path.addElement("aggregations"), false);

        compareArray(getAllRules(oldBean), getAllRules(newBean), path.addElement("ruleInstances"), false);
        compareArray(getAllMultiEntityRules(oldBean), getAllMultiEntityRules(newBean), path.addElement("multiEntityRuleInstances"), false);
    }

    /**
     * Column order counts as a difference; relationship order does not. The boolean values are
     * formatted into the CHANGED message, e.g. "changed: true => false".
     */
    private void compare(DqdEntityBean oldBean, DqdEntityBean newBean, DqdConfigPathContext path) {
        if (oldBean.isCentralEntity() != newBean.isCentralEntity()) {
            diffHolder.addDifference(path.addProperty("centralEntity"), CHANGED, oldBean.isCentralEntity(), newBean.isCentralEntity());
        }

        // rules of the entities are compared in the rule instance part (in model preprocessed as all rule instances only)

        compareArray(oldBean.getColumns(), newBean.getColumns(), path.addElement("columns"), true);

        compareArray(oldBean.getRelationships(), newBean.getRelationships(), path.addElement("relationships"), false);
    }

    /**
     * Reflection compares all bean properties except code. The parent check then reports a rule
     * instance whose code now belongs to a different entity as moved between the two entity codes.
     */
    private void compare(DqdCfgRuleInstance oldCfg, DqdCfgRuleInstance newCfg, DqdConfigPathContext path) {
        // rules belonging to the entities are compared together here, not under entities

        compareBean(oldCfg.getBean(), newCfg.getBean(), path);
        compareParent(oldCfg, newCfg, path);
    }

    private void compare(DqdColumnBean oldBean, DqdColumnBean newBean, DqdConfigPathContext path) {
        compareValue(oldBean.getLabel(), newBean.getLabel(), path.addProperty("label"));
        compareValue(oldBean.getType(), newBean.getType(), path.addProperty("type"));
    }

    /**
     * Only the name, the rules list and the parent are compared. The child aggregations themselves
     * are reached through the flattened list built in compare(DqdModelBean), and here only their
     * order is checked.
     */
    private void compare(DqdCfgAggregation oldCfg, DqdCfgAggregation newCfg, DqdConfigPathContext path) {
        // aggregations are compared together here, not under model

        compareValue(oldCfg.getBean().getName(), newCfg.getBean().getName(), path.addProperty("name"));
        compareArray(oldCfg.getBean().getRules(), newCfg.getBean().getRules(), path.addElement("rules"), true);

        compareParent(oldCfg, newCfg, path);
        // Child order is checked per parent, because the flattened list comparison does not look
        // at order.
        compareArrayOrder(oldCfg.getBean().getAggregations(), newCfg.getBean().getAggregations(), path.addElement("aggregations"));
    }

    /**
     * The name, the aggregations list and the parent are compared. Sub-entities are reached
     * through the flattened list built in compare(DqdConfigBean); only their sibling order is
     * checked here.
     */
    private void compare(DqdCfgMasterEntity oldCfg, DqdCfgMasterEntity newCfg, DqdConfigPathContext path) {
        // master entities are compared together here, not under master entities

        compareValue(oldCfg.getBean().getName(), newCfg.getBean().getName(), path.addProperty("name"));
        compareArray(oldCfg.getBean().getAggregations(), newCfg.getBean().getAggregations(), path.addElement("aggregations"), false);

        compareParent(oldCfg, newCfg, path);
        // Same per-parent order check as for aggregations. Sub-entities that exist on only one
        // side are left out of the order check.
        compareArrayOrder(oldCfg.getBean().getSubEntities(), newCfg.getBean().getSubEntities(), path.addElement("subEntities"));
    }

    /**
     * Compares items, also in case they are typed, eg. rules compare different parameter and checks.
     * 
     * @param oldItem
     *            old item
     * @param newItem
     *            new item
     * @param path
     *            path context of the current position
     */
    private void compare(IDqdConfigItem oldItem, IDqdConfigItem newItem, DqdConfigPathContext path) {
        // Dispatches on the runtime type of oldItem and casts newItem to the same type. Both were
        // matched by code in compareArray, so the new item is expected to be of that type. Any
        // type not listed falls back to reflective compareBean.
        if (oldItem instanceof DqdRuleConfigBase) {
            compare((DqdRuleConfigBase) oldItem, (DqdRuleConfigBase) newItem, path);
        } else if (oldItem instanceof DqdRuleConfigBase.DqdInvalidityReasonBean) {
            compare((DqdRuleConfigBase.DqdInvalidityReasonBean) oldItem, (DqdRuleConfigBase.DqdInvalidityReasonBean) newItem, path);
        }

        else if (oldItem instanceof DqdModelBean) {
            compare((DqdModelBean) oldItem, (DqdModelBean) newItem, path);
        } else if (oldItem instanceof DqdEntityBean) {
            compare((DqdEntityBean) oldItem, (DqdEntityBean) newItem, path);
        } else if (oldItem instanceof DqdColumnBean) {
            compare((DqdColumnBean) oldItem, (DqdColumnBean) newItem, path);
        }

        else if (oldItem instanceof DqdCfgRuleInstance) {
            compare((DqdCfgRuleInstance) oldItem, (DqdCfgRuleInstance) newItem, path);
        } else if (oldItem instanceof DqdCfgAggregation) {
            compare((DqdCfgAggregation) oldItem, (DqdCfgAggregation) newItem, path);
        } else if (oldItem instanceof DqdCfgMasterEntity) {
            compare((DqdCfgMasterEntity) oldItem, (DqdCfgMasterEntity) newItem, path);
        } else {
            compareBean(oldItem, newItem, path);
        }
    }

    /**
     * Matches old and new items by getCode(). A code present only on the old side is reported
     * removed; one only on the new side is reported added; items on both sides are compared
     * recursively under a path extended by their code. Example: old [a,b,c], new [c,a,d] gives
     * "removed" for b and "added" for d. The order check then sees [a,c] against [c,a] and reports
     * one "different order" at the list path.
     */
    private void compareArray(IDqdConfigItem[] currentItems, IDqdConfigItem[] newItems, DqdConfigPathContext path, boolean compareOrder) {
        List<IDqdConfigItem> newItemsList = new ArrayList<>();
        Map<String, IDqdConfigItem> newItemsMap = new HashMap<>();
        List<IDqdConfigItem> curItemsActive = new ArrayList<>();

        // With duplicate codes in newItems, the map keeps only the last item while the list keeps
        // all of them. The sizes then differ and the order check throws IllegalStateException.
        if (newItems != null) {
            for (IDqdConfigItem newItem : newItems) {
                newItemsMap.put(newItem.getCode(), newItem);
                newItemsList.add(newItem);
            }
        }

        // A code repeated in currentItems is found in the map only once. Its match is removed from
        // the map, so the second occurrence is reported as removed.
        if (currentItems != null) {
            for (IDqdConfigItem curItem : currentItems) {
                IDqdConfigItem newItem = newItemsMap.get(curItem.getCode());
                if (newItem == null) {
                    // A null array on either side counts as empty, so every item of the other side
                    // is reported.
                    diffHolder.addDifference(path.addCode(curItem.getCode()), REMOVED);

                } else {
                    curItemsActive.add(curItem);
                    newItemsMap.remove(newItem.getCode());
                    compare(curItem, newItem, path.addCode(curItem.getCode()));
                }
            }
        }

        // Whatever is left in the map exists only on the new side. HashMap iteration gives these
        // "added" entries no fixed order. Removing them from the list leaves only the shared
        // items, in new order, for the order check.
        for (IDqdConfigItem newItem : newItemsMap.values()) {
            diffHolder.addDifference(path.addCode(newItem.getCode()), ADDED);
            newItemsList.remove(newItem);
        }

        // Both lists now hold only the shared codes, each in its own side's order. One "different
        // order" entry is recorded at the first mismatch, however many positions differ.
        if (compareOrder) {
            if (curItemsActive.size() != newItemsList.size()) {
                throw new IllegalStateException("Intersection of items is not the same in" + path.getPath());
            }
            for (int i = 0; i < curItemsActive.size(); i++) {
                if (!curItemsActive.get(i).getCode().equals(newItemsList.get(i).getCode())) {
                    diffHolder.addDifference(path, DIFF_ORDER);
                    break;
                }
            }
        }
    }

    /**
     * Same algorithm as the item version, but the strings act as their own codes and nothing is
     * compared recursively. Example: old ["x","y"], new ["y","x","z"] gives "added" for z and
     * "different order" when the order flag is set. HashSet iteration gives the added entries no
     * fixed order.
     */
    private void compareArray(String[] currentItems, String[] newItems, DqdConfigPathContext path, boolean compareOrder) {
        List<String> newItemsList = new ArrayList<>();
        Set<String> newItemsSet = new HashSet<String>();
        List<String> curItemsActive = new ArrayList<>();

        if (newItems != null) {
            for (String newItem : newItems) {
                newItemsSet.add(newItem);
                newItemsList.add(newItem);
            }
        }

        // A string repeated in currentItems matches once. Later copies are reported as removed
        // because the set entry is already gone.
        if (currentItems != null) {
            for (String curItem : currentItems) {
                if (!newItemsSet.contains(curItem)) {
                    diffHolder.addDifference(path.addCode(curItem), REMOVED);

                } else {
                    curItemsActive.add(curItem);
                    newItemsSet.remove(curItem);
                }
            }
        }

        // List.remove drops only the first equal string. A duplicated new string therefore leaves
        // an extra copy, and the order check throws on the size mismatch.
        for (String newItem : newItemsSet) {
            diffHolder.addDifference(path.addCode(newItem), ADDED);
            newItemsList.remove(newItem);
        }

        if (compareOrder) {
            if (curItemsActive.size() != newItemsList.size()) {
                throw new IllegalStateException("Intersection of items is not the same in" + path.getPath());
            }
            for (int i = 0; i < curItemsActive.size(); i++) {
                if (!curItemsActive.get(i).equals(newItemsList.get(i))) {
                    diffHolder.addDifference(path, DIFF_ORDER);
                    break;
                }
            }
        }
    }

    /**
     * Checks only relative order and never reports adds or removals, which the flattened
     * comparison already did. Both arrays must be non-null because they are iterated directly.
     */
    private void compareArrayOrder(IDqdConfigItem[] currentItems, IDqdConfigItem[] newItems, DqdConfigPathContext path) {
        List<String> currentItemsList = new ArrayList<>();
        List<String> newItemsList = new ArrayList<>();
        for (IDqdConfigItem item : currentItems) {
            currentItemsList.add(item.getCode());
        }
        for (IDqdConfigItem item : newItems) {
            newItemsList.add(item.getCode());
        }
        // drop removed and added items
        currentItemsList.retainAll(newItemsList);
        newItemsList.retainAll(currentItemsList);

        // retainAll keeps duplicates, so a code repeated on one side can make the sizes differ and
        // throw. Example: old [a,b,c], new [b,a] reduces to [a,b] against [b,a], which gives
        // "different order".
        if (currentItemsList.size() != newItemsList.size()) {
            throw new IllegalStateException("Intersection of items is not the same in" + path.getPath());
        }

        for (int i = 0; i < currentItemsList.size(); i++) {
            if (!currentItemsList.get(i).equals(newItemsList.get(i))) {
                diffHolder.addDifference(path, DIFF_ORDER);
                break;
            }
        }
    }

    /**
     * Nulls become "" only for the message, after equality has been checked on the real values.
     * Null to "x" therefore reads "changed:  => x".
     */
    public void compareValue(Object oldValue, Object newValue, DqdConfigPathContext path) {
        if (!ObjectUtils.objectsEqual(oldValue, newValue)) {
            if (oldValue == null) {
                oldValue = "";
            }
            if (newValue == null) {
                newValue = "";
            }
            diffHolder.addDifference(path, CHANGED, oldValue.toString(), newValue.toString());
        }
    }

    /**
     * Reflective comparison. A bean on only one side is reported as added or removed with its
     * simple class name. Different runtime classes give one "different implementation" entry and
     * stop there. Otherwise each readable property is compared according to its declared type.
     */
    public void compareBean(Object oldBean, Object newBean, DqdConfigPathContext path) {
        try {
            if (oldBean == null && newBean == null) {
                return;

            } else if (oldBean == null) {
                diffHolder.addDifference(path, "added {0}", newBean.getClass().getSimpleName());
                return;

            } else if (newBean == null) {
                diffHolder.addDifference(path, "removed {0}", oldBean.getClass().getSimpleName());
                return;
            }

            Class<?> oldClazz = oldBean.getClass();
            Class<?> newClazz = newBean.getClass();

            if (!oldClazz.equals(newClazz)) {
                diffHolder.addDifference(path, DIFF_IMPLEMENTATION, oldClazz.getName(), newClazz.getName());
                return;
            }

            // "class" is skipped because it is the getClass() pseudo-property. "code" is skipped
            // because it is the key that matched the two beans, so it is equal by construction.
            PropertyDescriptor[] descriptors = ReflectionUtil.getPropertyDescriptors(oldClazz);
            for (PropertyDescriptor desc : descriptors) {
                if (desc.getName().equals("class")) {
                    continue;
                }
                if (desc.getName().equals("code")) {
                    continue;
                }

                DqdConfigValue annotation = desc.getAnnotation(DqdConfigValue.class);

                Object oldValue = ReflectionUtil.getProperty(oldBean, desc.getName());
                Object newValue = ReflectionUtil.getProperty(newBean, desc.getName());
                Class<?> descClass = desc.getPropertyType();
                // simple value, not a bean
                if (String.class.equals(descClass) || descClass.isPrimitive()
                        || Integer.class.equals(descClass) || Long.class.equals(descClass)) {
                    // String, Integer, Long and every primitive, including boolean, are always
                    // compared. Other property types count only when annotated with
                    // DqdConfigValue; unannotated ones are ignored.
                    compareValue(oldValue, newValue, path.addProperty(desc.getName()));
                }
                // bean
                else {
                    // null is for beans other than DqdConfigValue
                    if (annotation != null) {
                        // arrays
                        if (oldValue instanceof IDqdConfigItem[]) {
                            // The list branch depends on the runtime old value. If the old
                            // property is null, the value falls through to the branches below, and
                            // a non-null new array is reported by compareBean as "added" with its
                            // array class name. The annotation's compareOrder flag decides whether
                            // list order counts.
                            compareArray((IDqdConfigItem[]) oldValue, (IDqdConfigItem[]) newValue, path.addElement(desc.getName()),
                                    annotation.compareOrder());
                        }
                        // simple value types, compared by value
                        else if (Boolean.class.equals(descClass) || Double.class.equals(descClass) || descClass.isEnum()) {
                            compareValue(oldValue, newValue, path.addProperty(desc.getName()));
                        }
                        // single bean
                        else {
                            compareBean(oldValue, newValue, path.addElement(desc.getName()));
                        }
                    }
                }
            }
        } catch (ReflectionException e) {
            // A reflection failure is printed and ends the loop for this bean only. The remaining
            // properties of the bean are not compared, and the outer walk continues.
            e.printStackTrace();
        }
    }

    /**
     * Compares parents by code only. Example: an aggregation whose parent changed from r to x
     * gives "moved to parent: r => x". Leaving the top level gives "<top>" as the old side.
     */
    public void compareParent(IDqdConfigParent oldItem, IDqdConfigParent newItem, DqdConfigPathContext path) {
        if (oldItem.getParent() == null && newItem.getParent() == null) {
            return;

        } else if (oldItem.getParent() == null) {
            // getParent() is read again here instead of being cached. Each accessor shown simply
            // returns a final field, so repeated reads return the same value.
            diffHolder.addDifference(path, MOVED, NULL_TOP_PARENT, newItem.getParent().getCode());
            return;

        } else if (newItem.getParent() == null) {
            diffHolder.addDifference(path, MOVED, oldItem.getParent().getCode(), NULL_TOP_PARENT);
            return;
        }
        if (!ObjectUtils.objectsEqual(oldItem.getParent().getCode(), newItem.getParent().getCode())) {
            diffHolder.addDifference(path, MOVED, oldItem.getParent().getCode(), newItem.getParent().getCode());
        }
    }

    // ---------------------------
    // Wrapper classes for lists
    // ---------------------------

    private DqdCfgMasterEntity[] getAllMasterEntities(DqdConfigBean configBean) {
        // Pre-order depth-first flattening: each master entity comes directly before its own
        // sub-entities, and top-level entities get a null parent.
        List<DqdCfgMasterEntity> meList = new ArrayList<>();
        collectMasterEntities(configBean.getMasterEntities(), null, meList);
        return meList.toArray(new DqdCfgMasterEntity[meList.size()]);
    }

    /**
     * Both the top-level array and every getSubEntities() result must be non-null, because they
     * are iterated directly.
     */
    private void collectMasterEntities(DqdMasterEntityBean[] mes, DqdCfgMasterEntity parent, List<DqdCfgMasterEntity> meList) {
        for (DqdMasterEntityBean me : mes) {
            DqdCfgMasterEntity wrap = new DqdCfgMasterEntity(me, parent);
            meList.add(wrap);
            collectMasterEntities(me.getSubEntities(), wrap, meList);
        }
    }

    /**
     * Wraps a master entity bean with its wrapper parent, so the flattened list can still report
     * moves. The constructor also builds wrappers for the whole subtree below it, again requiring
     * non-null sub-entity arrays.
     */
    private static class DqdCfgMasterEntity implements IDqdConfigItem, IDqdConfigParent {
        private final DqdMasterEntityBean bean;
        private final DqdCfgMasterEntity parent;
        private final DqdCfgMasterEntity[] kids;

        public DqdCfgMasterEntity(DqdMasterEntityBean bean, DqdCfgMasterEntity parent) {
            super();
            this.bean = bean;
            this.parent = parent;
            kids = new DqdCfgMasterEntity[bean.getSubEntities().length];
            for (int i = 0; i < kids.length; i++) {
                kids[i] = new DqdCfgMasterEntity(bean.getSubEntities()[i], this);
            }
        }

        @Override
        public String getCode() {
            return bean.getCode();
        }

        public DqdMasterEntityBean getBean() {
            return bean;
        }

        @Override
        public DqdCfgMasterEntity getParent() {
            return parent;
        }
    }

    private DqdCfgAggregation[] getAllAggregations(DqdModelBean modelBean) {
        List<DqdCfgAggregation> aggList = new ArrayList<>();
        // With no aggregations or no root aggregation the list is empty, so every aggregation on
        // the other side shows up as added or removed.
        if (modelBean.getAggregations() != null && modelBean.getAggregations().getAggregation() != null) {
            collectAggregations(new DqdAggregationBean[] {modelBean.getAggregations().getAggregation()}, null, aggList);
        }
        return aggList.toArray(new DqdCfgAggregation[aggList.size()]);
    }

    /**
     * Same pre-order flattening as for master entities. The wrapper constructor also walks
     * getAggregations(), so each aggregation must return a non-null array.
     */
    private void collectAggregations(DqdAggregationBean[] aggs, DqdCfgAggregation parent, List<DqdCfgAggregation> aggList) {
        for (DqdAggregationBean agg : aggs) {
            DqdCfgAggregation wrap = new DqdCfgAggregation(agg, parent);
            aggList.add(wrap);
            collectAggregations(agg.getAggregations(), wrap, aggList);
        }
    }

    /**
     * Aggregation counterpart of DqdCfgMasterEntity: its code is the bean's code and its parent is
     * the enclosing aggregation wrapper.
     */
    private static class DqdCfgAggregation implements IDqdConfigItem, IDqdConfigParent {
        private final DqdAggregationBean bean;
        private final DqdCfgAggregation parent;
        private final DqdCfgAggregation[] kids;

        public DqdCfgAggregation(DqdAggregationBean bean, DqdCfgAggregation parent) {
            super();
            this.bean = bean;
            this.parent = parent;
            kids = new DqdCfgAggregation[bean.getAggregations().length];
            for (int i = 0; i < kids.length; i++) {
                kids[i] = new DqdCfgAggregation(bean.getAggregations()[i], this);
            }
        }

        @Override
        public String getCode() {
            return bean.getCode();
        }

        public DqdAggregationBean getBean() {
            return bean;
        }

        @Override
        public DqdCfgAggregation getParent() {
            return parent;
        }
    }

    /**
     * Collects the rule instances of all entities into one list, each paired with its owning
     * entity. Codes are matched in a single map, so a rule code must be unique across all entities
     * of a model.
     */
    private DqdCfgRuleInstance[] getAllRules(DqdModelBean modelBean) {
        List<DqdCfgRuleInstance> riList = new ArrayList<>();
        for (DqdEntityBean entity : modelBean.getEntities()) {
            for (DqdRuleInstanceBean r : entity.getRules()) {
                riList.add(new DqdCfgRuleInstance(r, entity));
            }
        }
        return riList.toArray(new DqdCfgRuleInstance[riList.size()]);
    }

    /**
     * Same flattening for multi-entity rule instances. They are compared as a separate list from
     * single-entity rules, so a rule that changes kind shows up as removed in one list and added
     * in the other.
     */
    private DqdCfgRuleInstance[] getAllMultiEntityRules(DqdModelBean modelBean) {
        List<DqdCfgRuleInstance> riList = new ArrayList<>();
        for (DqdEntityBean entity : modelBean.getEntities()) {
            for (DqdMultiEntityRuleInstanceBean r : entity.getMultiEntityRules()) {
                riList.add(new DqdCfgRuleInstance(r, entity));
            }
        }
        return riList.toArray(new DqdCfgRuleInstance[riList.size()]);
    }

    /**
     * Adapts both rule instance kinds through their common base. The parent is the owning entity
     * bean, so compareParent compares entity codes.
     */
    private static class DqdCfgRuleInstance implements IDqdConfigItem, IDqdConfigParent {
        private final DqdRuleInstanceBeanBase bean;
        private final DqdEntityBean entity;

        public DqdCfgRuleInstance(DqdRuleInstanceBeanBase bean, DqdEntityBean entity) {
            super();
            this.bean = bean;
            this.entity = entity;
        }

        @Override
        public String getCode() {
            return bean.getCode();
        }

        public DqdRuleInstanceBeanBase getBean() {
            return bean;
        }

        @Override
        public IDqdConfigItem getParent() {
            return entity;
        }
    }

    /**
     * Inner class tied to the comparator instance. It appends entries in call order and hands the
     * accumulated list to DqdConfigDifference when asked.
     */
    public class DqdConfigDifferenceBuilder {
        private List<DqdConfigDifference.DqdConfigDiff> differences = new ArrayList<>();

        public void addDifference(DqdConfigPathContext path, String message, Object... args) {
            // MessageFormat fills {0} and {1} from args. Patterns without placeholders, such as
            // "added", ignore the empty argument list. Single quotes are special to MessageFormat.
            differences.add(new DqdConfigDifference.DqdConfigDiff(path.getPath(), MessageFormat.format(message, args)));
        }

        public DqdConfigDifference<DqdConfigDifference.DqdConfigDiff> getDifference() {
            return new DqdConfigDifference<DqdConfigDifference.DqdConfigDiff>(differences);
        }
    }

    /**
     * Lets compareParent handle the three wrapper types alike. The parent is used only through its
     * getCode().
     */
    private static interface IDqdConfigParent extends IDqdConfigItem {
        public abstract IDqdConfigItem getParent();
    }

}
