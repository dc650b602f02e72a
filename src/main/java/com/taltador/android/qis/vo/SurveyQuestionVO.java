/*
 * Parses survey questions from JSON, each with an id, a description, an integer type and an
 * "answerList" whose shape depends on the type. parseList creates one question per array element
 * and hands each object to parseValue. parseValue sets the scalar fields first because the type
 * decides how answerList is read. Choice questions get a list of answer options built by
 * initSelect, while every other type keeps answerList as a single string. Any parse error surfaces
 * as a RuntimeException with the original message.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyQuestionVO {
	/**
	 * 问题ID
	 */
	private String questionId;
	/**
	 * 问题描述
	 */
	private String description;
	/**
	 * 问题类型（单选：1；文本框：2；提示问题：3；按钮：4）
	 */
	private int type;
	/**
	 * 选项集合
	 */
	private List<SurveyAnswerVO> list;
	/**
	 * 文本框内容
	 */
	private String editTextContent;
	
	public String getEditTextContent() {
		return editTextContent;
	}

	public void setEditTextContent(String editTextContent) {
		this.editTextContent = editTextContent;
	}

	public List<SurveyAnswerVO> getList() {
		return list;
	}

	public void setList(List<SurveyAnswerVO> list) {
		this.list = list;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isSelect() {
		return TYPE_CHOICE == this.type;
	}

	public boolean isDescripte() {
		return TYPE_DESCRIPTE == this.type;
	}

	public static final int TYPE_CHOICE = 1;
	public static final int TYPE_DESCRIPTE = 2;
	public static final int TYPE_TIP = 3;
	public static final int TYPE_BUTTON = 4;

	public static List<SurveyQuestionVO> parseList(JSONArray jsonArray) {
		try {
			List<SurveyQuestionVO> entries = new ArrayList<SurveyQuestionVO>();
			for (int i = 0; i < jsonArray.length(); i++) {
				SurveyQuestionVO survey = new SurveyQuestionVO();
				survey.parseValue(jsonArray.getJSONObject(i));
				entries.add(survey);
			}
			return entries;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void parseValue(JSONObject obejct) {
		try {
			this.setQuestionId(obejct.getString("questionId"));
			this.setDescription(obejct.getString("description"));
			this.setType(obejct.getInt("type"));
			// Only type 1 reads answerList as an array of {name, value} objects; types 2, 3, 4 or
			// any other number read it with getString into editTextContent, and list is not
			// assigned on that path.
			if (isSelect()) {
				initSelect(obejct.getJSONArray("answerList"));
			} else {
				this.setEditTextContent(obejct.getString("answerList"));
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Assigns a fresh list before filling it, so parsing a choice question again on the same
	 * object does not append to the earlier options.
	 */
	private void initSelect(JSONArray jsonArray) {
		try {
			list = new ArrayList<SurveyAnswerVO>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = jsonArray.getJSONObject(i);
				String name = o.getString("name");
				String value = o.getString("value");
				list.add(new SurveyAnswerVO(name, value));
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
