package com.wellelor;

/**
 * A named diagnosis (e.g. a skin condition) a doctor can give. id -1 marks a name typed by the
 * doctor that is not in the list.
 */
public class DiagnosisType {
    private int id;
    private String name;
    private int category;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * Diagnosis types are the same when their names match, ignoring case, so a typed name finds
     * its list entry.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof DiagnosisType))
            return false;
        String other = ((DiagnosisType) object).name;
        return name == null ? other == null : name.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
