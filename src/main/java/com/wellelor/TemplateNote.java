package com.wellelor;

/**
 * A clinic's note template for diagnosis notes. The doctor picks it by its tag (typed after '#')
 * and its description is put into the notes, with the patient's name and follow up filled in.
 */
public class TemplateNote {
    private int id;
    private String tag;
    private String description;
    private String username;
    private String creation_date;
    private String last_modified;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param username the user who wrote the template
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setCreation_date(String creation_date) {
        this.creation_date = creation_date;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    /**
     * Templates are the same when id and tag match, so a template listed twice is shown once.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof TemplateNote))
            return false;
        TemplateNote other = (TemplateNote) object;
        return id == other.id && (tag == null ? other.tag == null : tag.equals(other.tag));
    }

    @Override
    public int hashCode() {
        return 31 * id + (tag == null ? 0 : tag.hashCode());
    }

    @Override
    public String toString() {
        return tag;
    }
}
