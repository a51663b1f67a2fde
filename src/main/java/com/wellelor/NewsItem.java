package com.wellelor;

/**
 * An entry of the home page's notification list: news from the server, a doctor's assessment or
 * a coming reminder. type holds the name of a Type constant; action what opening it leads to
 * (e.g. the reminder id); image an icon or spot thumbnail.
 */
public class NewsItem {

    /**
     * Kinds of entries, used to filter the list.
     */
    public enum Type {news, diagnosis, reminder}

    private int id;
    private int patient_id;
    private String title;
    private String content;
    private String date;
    private String action;
    private String type;
    private byte[] image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
