package com.vallaren.object;

/**
 * A photo album of a user. The id is a String because it travels as the "album" String extra.
 */
public class Album {
	private String id = "";
	private String name = "";
	private String createdTime = "";
	private int count;

	public Album() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
