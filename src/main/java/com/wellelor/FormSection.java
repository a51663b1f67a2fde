/*
 * Holds one form section's identity, title, sort position and question list as plain properties,
 * with no checks or derived values.
 */
package com.wellelor;

import java.util.List;

/**
 * A section of a form, holding its fields (questions) in order.
 */
public class FormSection {
    private int id;
    private String uuid;
    private String title;
    private int order;
    /**
     * Kept and handed back as the same list object, so changes made through getFields show up in
     * the section; null until setFields is called.
     */
    private List<Question> fields;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<Question> getFields() {
        return fields;
    }

    public void setFields(List<Question> fields) {
        this.fields = fields;
    }
}
