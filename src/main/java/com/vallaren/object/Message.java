package com.vallaren.object;

/**
 * One chat row. time is the text made by Utils.DateConvertor; myMsg tells own messages from the
 * friend's.
 */
public class Message {
	private String id = "";
	private String message = "";
	private String name = "";
	private String time = "";
	private boolean myMsg;

	public Message() {
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isMyMsg() {
		return myMsg;
	}

	public void setMyMsg(boolean myMsg) {
		this.myMsg = myMsg;
	}
}
