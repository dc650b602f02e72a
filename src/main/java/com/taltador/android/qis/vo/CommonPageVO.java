/*
 * Holds what one page row shows and does: its text, optional right-hand text, an optional image
 * resource, a click listener, an edit flag and a module string. Each constructor fills a different
 * subset of these. Any field a constructor skips keeps its default (null, 0, false, or true for
 * editEnable) until a setter changes it.
 */
package com.taltador.android.qis.vo;

import android.view.View;

public class CommonPageVO {
	
	private String text;
	
	private View.OnClickListener onClickListener;
	
	private int resId;
	
	/**
	 * Set to true by setResId, and so by the resource-ID constructor, or by setHasImage. The other
	 * constructors leave it false with resId at 0.
	 */
	private boolean hasImage = false;
	
	private String rightText;
	
	//只适用在设置page展示
	private boolean editEnable = true;
	
	private String module;

	/**
	 * 有背景的VO
	 * @param resId
	 * @param text
	 * @param onClickListener
	 */
	public CommonPageVO(int resId, String text, View.OnClickListener onClickListener){
		// Goes through the setter rather than the field so that hasImage is turned on together
		// with resId.
		this.setResId(resId);
		this.text = text;
		this.onClickListener = onClickListener;
	}
	
	/**
	 * 无背景的VO
	 * @param text
	 * @param onClickListener
	 */
	public CommonPageVO(String text, View.OnClickListener onClickListener){
		this.text = text;
		this.onClickListener = onClickListener;
	}
	
	/**
	 * 无背景的VO
	 * @param text
	 * @param onClickListener
	 */
	public CommonPageVO(String text, View.OnClickListener onClickListener, String module){
		this.text = text;
		this.onClickListener = onClickListener;
		this.module = module;
	}
	
	/**
	 * 无背景的VO
	 * @param text
	 * @param rightText
	 */
	public CommonPageVO(String text, String rightText) {
		this.text = text;
		this.rightText = rightText;
	}
	
	/**
	 * 无背景的VO
	 * @param text
	 * @param rightText
	 */
	public CommonPageVO(String text, String rightText, View.OnClickListener onClickListener) {
		this.text = text;
		this.rightText = rightText;
		this.onClickListener = onClickListener;
	}

	/**
	 * 无背景的VO
	 * @param text
	 * @param rightText
	 */
	public CommonPageVO(String text, String rightText, boolean editEnable, View.OnClickListener onClickListener) {
		this.text = text;
		this.rightText = rightText;
		// The only constructor that can turn editing off; every other one keeps the default of
		// true.
		this.editEnable = editEnable;
		this.onClickListener = onClickListener;
	}
	
	public String getRightText() {
		return rightText;
	}

	public void setRightText(String rightText) {
		this.rightText = rightText;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		// Any call, even with 0, marks the row as having an image.
		this.hasImage = true;
		this.resId = resId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public boolean isHasImage() {
		return hasImage;
	}

	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	public boolean isEditEnable() {
		return editEnable;
	}

	public void setEditEnable(boolean editEnable) {
		this.editEnable = editEnable;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
	
}
