package com.wellelor;

import java.io.Serializable;

/**
 * A drug the patient is allergic to, with its drug database code and code type and its RxCUI, all
 * as given by the e-prescription search. Serializable, so lists of them can be put into an Intent.
 */
public class DrugAllergyItems implements Serializable {

    private String name;
    private String code;
    private int codeType;
    private String rxCUI;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCodeType() {
        return codeType;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public String getRxCUI() {
        return rxCUI;
    }

    public void setRxCUI(String rxCUI) {
        this.rxCUI = rxCUI;
    }
}
