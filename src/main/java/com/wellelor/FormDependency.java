package com.wellelor;

/**
 * Makes a form question depend on the answer of another field: the question is shown only when
 * the other field's answer meets the rule with value (0 equals, 1 differs, 2 contains, 3 does
 * not contain, 6 answered). The other field is named by id and uuid, as is its section.
 */
public class FormDependency {
    private int field_id;
    private String field_uuid;
    private int section_id;
    private String section_uuid;
    private String value;
    private int rule;

    public int getField_id() {
        return field_id;
    }

    public void setField_id(int field_id) {
        this.field_id = field_id;
    }

    public String getField_uuid() {
        return field_uuid;
    }

    public void setField_uuid(String field_uuid) {
        this.field_uuid = field_uuid;
    }

    public int getSection_id() {
        return section_id;
    }

    public void setSection_id(int section_id) {
        this.section_id = section_id;
    }

    public String getSection_uuid() {
        return section_uuid;
    }

    public void setSection_uuid(String section_uuid) {
        this.section_uuid = section_uuid;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getRule() {
        return rule;
    }

    public void setRule(int rule) {
        this.rule = rule;
    }
}
