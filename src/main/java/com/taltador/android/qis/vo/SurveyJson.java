package com.taltador.android.qis.vo;

/**
 * One answer of a submitted survey. json-smart writes it through its getters as
 * {"questionId":..,"value":..}.
 */
public class SurveyJson {

	private String questionId;
	private String value;

	public SurveyJson(String questionId, String value) {
		this.questionId = questionId;
		this.value = value;
	}

	public String getQuestionId() {
		return questionId;
	}

	public String getValue() {
		return value;
	}
}
