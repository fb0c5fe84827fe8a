/*
 * Holds the text for a two-button dialog: title, body content, and left and right button labels.
 * The fields are public and also have getters and setters, so both ways reach the same value.
 */
package com.renledex.xiangshui.common.bean;

public class DialogBean {
	public String title ;//标题
	public String btnLeftName ;//按钮文字名称
	public String btnRightName ;//按钮文字名称
	public String content;//内容

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBtnLeftName() {
		return btnLeftName;
	}

	public void setBtnLeftName(String btnLeftName) {
		this.btnLeftName = btnLeftName;
	}

	public String getBtnRightName() {
		return btnRightName;
	}

	public void setBtnRightName(String btnRightName) {
		this.btnRightName = btnRightName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
