/*
 * Holds one form question: its type code, prompt, choices or option list, dependency, and the
 * answer given for a checkup, with a getter and a setter for each field. setType does not check
 * its value against the type constants. Arrays and lists are stored as the references given, with
 * no copy.
 */
package com.wellelor;

import java.util.ArrayList;
import java.util.List;

public class Question {
	/**
	 * The codes skip 5 and 8, so code must not treat them as one contiguous range.
	 */
	public static final int typeSection = -1,
			typeSingleLineText = 0,
			typeMultiLineText = 1,
			typeMultipleChoiceDropdown = 2,
			typeMultipleChoiceRadio = 3,
			typeMultipleChoiceCheckbox = 4,
			typeDoubleInput = 6,
			typeSingleCheckbox = 7,
    typeMultipleSelectDropdown = 9;

	private int ssid;
	private String uuid;
	private boolean is_mandatory;
	private int type;
	private String description;
	private String[] choices;
	private String answer;
	private String answerOther;
	/**
	 * May be null until setAnswerOptionIds is called; getAnswerOptionIds hides that from callers.
	 */
	private List<Integer> answerOptionsIds;
	private String date;
	private int checkup_id;
	private int order;
	private FormDependency dependency;
	private boolean allows_other;
	private List<FormOption> field_options;
    private String internal_name;

	public int getSsid() {
		return ssid;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean getIs_mandatory() {
		return is_mandatory;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String[] getChoices() {
		return choices;
	}

	public String getAnswer() {
		return answer;
	}

    /**
     * When no list is set, this returns a new empty list that is never stored, so anything added
     * to it is lost; store answers with setAnswerOptionIds.
     */
    public List<Integer> getAnswerOptionIds(){
        return (answerOptionsIds == null) ? new ArrayList<Integer>() : answerOptionsIds;
    }

	public String getDate() {
		return date;
	}

	public int getCheckup_id() {
		return checkup_id;
	}

	public int getOrder() {
		return order;
	}

    public boolean getAllows_other() {
        return allows_other;
    }

    public FormDependency getDependency() {
		return dependency;
	}

    public List<FormOption> getField_options() {
        return field_options;
    }

    public String getAnswerOther() {
        return answerOther;
    }

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

    public void setSsid(int ssid) {
        this.ssid = ssid;
    }

	public void setIs_mandatory(boolean is_mandatory) {
		this.is_mandatory = is_mandatory;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The array itself is kept, so later changes to the caller's array show through getChoices.
	 */
	public void setChoices(String[] choices) {
		this.choices = choices;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

    public void setAnswerOptionIds(List<Integer> answerOptionIds){
        this.answerOptionsIds = answerOptionIds;
    }

	public void setDate(String date) {
		this.date = date;
	}

	public void setCheckup_id(int checkup_id) {
		this.checkup_id = checkup_id;
	}

	public void setOrder(int order) {
		this.order = order;
	}

    /**
     * The dependency may be null, since nothing here sets a default.
     */
    public void setDependency(FormDependency dependency) {
        this.dependency = dependency;
    }

    public void setAllows_other(boolean allows_other) {
        this.allows_other = allows_other;
    }

    public void setField_options(List<FormOption> field_options) {
        this.field_options = field_options;
    }

    public void setAnswerOther(String answerOther) {
        this.answerOther = answerOther;
    }

    public String getInternal_name() {
        return internal_name;
    }

    public void setInternal_name(String internal_name) {
        this.internal_name = internal_name;
    }

}
