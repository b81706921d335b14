package com.garlalia.medical.patient.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;

/**
 * Base of the xUtils entities that use a local integer key. An id of 0 lets the database assign the
 * next value on save.
 */
public class EntityBase {

	@Id
	@Column(column = "id")
	private int id;

	public EntityBase() {
		super();
	}

	public void setId(int id) {
		this.id = id;
	}
}
