/*
 * Maps one quick-reply text to the quickReply column of table tb_quick_reply through xUtils DB
 * annotations, with the row's base fields coming from EntityBase.
 */
package com.garlalia.medical.patient.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "tb_quick_reply")
public class QuickReply extends EntityBase {
	/**
	 * 功能: 快捷回复对象.
	 */

	@Column(column = "quickReply")
	private String quickReply;

	public QuickReply() {
		super();
	}

	public QuickReply(String quickReply) {
		super();
		this.quickReply = quickReply;
	}

	public String getQuickReply() {
		return quickReply;
	}

	public void setQuickReply(String quickReply) {
		this.quickReply = quickReply;
	}

}
