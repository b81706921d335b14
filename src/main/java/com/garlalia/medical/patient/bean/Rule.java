package com.garlalia.medical.patient.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A named setting stored in the rule table (RuleDao reads it with raw SQL), e.g. "sending_voice" →
 * "true"/"false". ruleId is an auto-increment key, so a new Rule is saved with ruleId 0.
 */
@Table(name = "rule")
public class Rule {

	@Id
	@Column(column = "ruleId")
	private int ruleId;
	@Column(column = "ruleName")
	private String ruleName;
	@Column(column = "value")
	private String value;

	public Rule() {
		super();
	}

	/**
	 * Takes the key as the text a cursor gives. Blank or non-numeric text leaves 0 (not saved yet).
	 */
	public void setRuleId(String ruleId) {
		try {
			this.ruleId = ruleId == null ? 0 : Integer.parseInt(ruleId.trim());
		} catch (NumberFormatException e) {
			this.ruleId = 0;
		}
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
