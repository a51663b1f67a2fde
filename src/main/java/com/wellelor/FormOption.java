package com.wellelor;

/**
 * One choice of a form question. id -1 marks the "other" choice added by the app.
 */
public class FormOption {
    private int id;
    private String value;
    private int order;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
