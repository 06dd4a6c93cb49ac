package com.garnolor.dqd.config.rules.beans;

import com.garnolor.dqd.config.core.IDqdConfigItem;

/**
 * One case of an expression rule: when the expression is true, the rule gives result (and score).
 */
public class DqdResultExpressionCaseBean implements IDqdConfigItem {
	private String code;
	private String result;
	private String expression;
	private int score;

	@Override
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
