/*
 * Holds one current-medication entry: a display name and three string identifiers, each read and
 * written through a plain getter and setter with no checks.
 */
package com.wellelor;

import java.io.Serializable;

/**
 * Java serialization needs no custom code here because every field is a String.
 */
public class CurrentMedicationItems implements Serializable {

    private String name;
    private String lexiGenDrugId;
    private String LexiDrugSynId;
    private String rxCUI;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLexiGenDrugId() {
        return lexiGenDrugId;
    }

    public void setLexiGenDrugId(String lexiGenDrugId) {
        this.lexiGenDrugId = lexiGenDrugId;
    }

    public String getLexiDrugSynId() {
        return LexiDrugSynId;
    }

    public void setLexiDrugSynId(String LexiDrugSynId) {
        this.LexiDrugSynId = LexiDrugSynId;
    }

    public String getRxCUI() {
        return rxCUI;
    }

    public void setRxCUI(String rxCUI) {
        this.rxCUI = rxCUI;
    }
}
