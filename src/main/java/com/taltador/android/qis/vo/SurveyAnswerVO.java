package com.taltador.android.qis.vo;

/**
 * One option of a single-choice survey question: the label shown and the value sent.
 */
public class SurveyAnswerVO {

	private String name;
	private String value;

	public SurveyAnswerVO(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
