package com.vallaren.object;

/**
 * One education entry of a user: the school name and its kind ("type").
 */
public class Education {
	private String name = "";
	private String type = "";

	public Education() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}
}
