/*
 * Assembles an ExpressionRuleBean from descriptive strings, a dimension string and three lists:
 * invalidity reasons, result-expression cases and input columns. Each list can grow through a
 * ready bean, a convenience overload that creates the bean from raw values, or a whole list, and
 * entries keep call order with duplicates allowed. Scalar setters overwrite; list methods only
 * append and are never cleared, so reusing the builder after build carries every earlier entry
 * into the next bean. build converts each list to a new exactly sized array.
 */
package com.garnolor.dqd.config.beans.builders;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.rules.beans.DqdResultExpressionCaseBean;
import com.garnolor.dqd.config.rules.beans.DqdRuleConfigBase.DqdInvalidityReasonBean;
import com.garnolor.dqd.config.rules.beans.ExpressionRuleBean;

import java.util.ArrayList;
import java.util.List;

public class ExpressionRuleBeanBuilder
{
    private String            code;

    private String            name;

    private String            description;

    private String            descriptionDetail;

    /**
     * Stored as a plain string; nothing in this builder checks it against any dimension bean.
     */
    private String            dimension;

    private List<DqdInvalidityReasonBean> invalidityReasons = new ArrayList<>();

    private List<DqdResultExpressionCaseBean> expressions = new ArrayList<>();

    private List<DqdColumnBean> inputColumns = new ArrayList<>();

    public ExpressionRuleBeanBuilder code(String code)
    {
        this.code = code;
        return this;
    }

    public ExpressionRuleBeanBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    public ExpressionRuleBeanBuilder description(String description)
    {
        this.description = description;
        return this;
    }

    public ExpressionRuleBeanBuilder descriptionDetail(String descriptionDetail)
    {
        this.descriptionDetail = descriptionDetail;
        return this;
    }

    public ExpressionRuleBeanBuilder dimension(String dimension)
    {
        this.dimension = dimension;
        return this;
    }

    public ExpressionRuleBeanBuilder invalidityReason(DqdInvalidityReasonBean invalidityReason)
    {
        this.invalidityReasons.add(invalidityReason);
        return this;
    }

    /**
     * Creates a DqdInvalidityReasonBean from code, name and description and appends it after
     * existing reasons.
     */
    public ExpressionRuleBeanBuilder invalidityReason(String code, String name, String description)
    {
        DqdInvalidityReasonBean invalidityReason = new DqdInvalidityReasonBean();
        invalidityReason.setCode(code);
        invalidityReason.setName(name);
        invalidityReason.setDescription(description);
        this.invalidityReasons.add(invalidityReason);
        return this;
    }

    /**
     * Singular name but takes a list: appends all given reasons, and a null list throws
     * NullPointerException from addAll.
     */
    public ExpressionRuleBeanBuilder invalidityReason(List<DqdInvalidityReasonBean> invalidityReasons)
    {
        this.invalidityReasons.addAll(invalidityReasons);
        return this;
    }

    public ExpressionRuleBeanBuilder expression(DqdResultExpressionCaseBean expression)
    {
        this.expressions.add(expression);
        return this;
    }

    /**
     * Builds one DqdResultExpressionCaseBean carrying a case code, the result string and the
     * expression string; the parameter named expression is the expression text, not a bean.
     */
    public ExpressionRuleBeanBuilder expression(String code, String result, String expression)
    {
        DqdResultExpressionCaseBean expressionCase = new DqdResultExpressionCaseBean();
        expressionCase.setCode(code);
        expressionCase.setResult(result);
        expressionCase.setExpression(expression);
        this.expressions.add(expressionCase);
        return this;
    }

    public ExpressionRuleBeanBuilder expressions(List<DqdResultExpressionCaseBean> expressions)
    {
        this.expressions.addAll(expressions);
        return this;
    }

    public ExpressionRuleBeanBuilder inputColumn(DqdColumnBean inputColumn)
    {
        this.inputColumns.add(inputColumn);
        return this;
    }

    /**
     * Same column construction as DqdColumnBeanBuilder, but the column is appended to the rule's
     * input list.
     */
    public ExpressionRuleBeanBuilder inputColumn(String name, String label, DataType type)
    {
        DqdColumnBean column = new DqdColumnBean();
        column.setName(name);
        column.setLabel(label);
        column.setType(type);
        this.inputColumns.add(column);
        return this;
    }

    public ExpressionRuleBeanBuilder inputColumns(List<DqdColumnBean> inputColumns)
    {
        this.inputColumns.addAll(inputColumns);
        return this;
    }

    /**
     * Input columns are handed to setInput, and expressions are set after inputs and reasons; each
     * array reflects the lists at the moment of this call.
     */
    public ExpressionRuleBean build()
    {
        ExpressionRuleBean expressionRule = new ExpressionRuleBean();
        expressionRule.setCode(code);
        expressionRule.setName(name);
        expressionRule.setDescription(description);
        expressionRule.setDescriptionDetail(descriptionDetail);
        expressionRule.setDimension(dimension);
        expressionRule.setInvalidityReasons(invalidityReasons.toArray(new DqdInvalidityReasonBean[invalidityReasons.size()]));
        expressionRule.setInput(inputColumns.toArray(new DqdColumnBean[inputColumns.size()]));
        expressionRule.setExpressions(expressions.toArray(new DqdResultExpressionCaseBean[expressions.size()]));

        return expressionRule;
    }
}
