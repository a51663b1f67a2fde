/*
 * Holds a form's id, slug, title and sections, and builds one from a server JSON response whose
 * keys are read from string resources. getForm walks the sections, then each section's fields,
 * then each field's options and dependency, producing FormSection, Question, FormOption and
 * FormDependency objects. Parsing is best effort: a section or field that throws JSONException is
 * logged and skipped while the rest continue. Absent scalar keys fall back to the defaults of the
 * opt getters.
 */
package com.wellelor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Form {

    private int id;
    private String slug;
    private String title;
    /**
     * Stays null until getForm finds a sections array, so callers must handle a form with no
     * section list.
     */
    private List<FormSection> sections;

    public int getId() {
        return id;
    }

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public List<FormSection> getSections() {
        return sections;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setSections(List<FormSection> sections) {
        this.sections = sections;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Parses the object under the form key of jsonObject. If that key is missing or is not an
     * object, the form is returned holding only default values. If the form has no sections array,
     * sections stays null.
     */
    public static Form getForm(Context context, JSONObject jsonObject) {
        Form form = new Form();
        List<Question> questions;
        List<FormSection> formSections;
        JSONArray sectionsArray;
        try {
            JSONObject formJsonObject = jsonObject.getJSONObject(context.getString(R.string.form));
            form.setTitle(formJsonObject.optString(context.getString(R.string.title)));
            form.setId(formJsonObject.optInt(context.getString(R.string.id)));
            form.setSlug(formJsonObject.optString(context.getString(R.string.slug)));

            questions = new ArrayList<>();
            formSections = new ArrayList<>();
            sectionsArray = formJsonObject.optJSONArray(context.getString(R.string.sections));
        } catch (JSONException e) {
            return form;
        }
        if (sectionsArray != null) {
            for (int i = 0; i < sectionsArray.length(); i++) {
                try {
                    JSONObject sectionObject = sectionsArray.getJSONObject(i);
                    FormSection formSection = new FormSection();
                    // Missing section keys give zero or empty-string defaults rather than errors.
                    formSection.setId(sectionObject.optInt(context.getString(R.string.id)));
                    formSection.setUuid(sectionObject.optString(context.getString(R.string.form_uuid)));
                    formSection.setTitle(sectionObject.optString(context.getString(R.string.title)));
                    formSection.setOrder(sectionObject.optInt(context.getString(R.string.order)));

                    JSONArray fieldArray = sectionObject.optJSONArray(context.getString(R.string.fields));
                    // A section without a fields array is dropped entirely, while an empty fields
                    // array yields a section with no questions.
                    if (fieldArray != null) {
                        List<Question> fields = new ArrayList<>();
                        for (int j = 0; j < fieldArray.length(); j++) {
                            try {
                                // A field entry that is not an object throws here, and only that
                                // field is skipped.
                                JSONObject questionObject = fieldArray.getJSONObject(j);
                                Question question = new Question();
                                question.setSsid(questionObject.optInt(context.getString(R.string.id)));
                                question.setUuid(questionObject.optString(context.getString(R.string.form_uuid)));
                                question.setIs_mandatory(questionObject.optBoolean(context.getString(R.string.is_required)));
                                question.setType(questionObject.optInt(context.getString(R.string.type)));
                                // type 9 is handled the same way as type 4
                                if(question.getType() == 9)
                                    question.setType(4);

                                question.setDescription(questionObject.optString(context.getString(R.string.title)));
                                question.setAllows_other(questionObject.optBoolean(context.getString(R.string.allows_other)));
                                JSONArray optionsArray = questionObject.optJSONArray(context.getString(R.string.field_options));
                                if (optionsArray != null) {
                                    List<FormOption> options = new ArrayList<>();
                                    // choices gets one extra slot when other answers are allowed.
                                    // For example, three server options with allows_other give a
                                    // length of four: indices zero to two hold the server values
                                    // and index three holds the other entry.
                                    int optionLength = optionsArray.length();
                                    if(question.getAllows_other()){  // Checks for allows other option
                                        optionLength++;
                                    }
                                    String[] options1 = new String[optionLength];
                                    // Option values are stored in server order, not sorted by
                                    // their order key.
                                    for (int k = 0; k < optionsArray.length(); k++) {
                                        JSONObject optionObject = optionsArray.getJSONObject(k);
                                        FormOption formOption = new FormOption();
                                        formOption.setId(optionObject.optInt(context.getString(R.string.id)));
                                        formOption.setValue(optionObject.optString(context.getString(R.string.value)));
                                        formOption.setOrder(optionObject.optInt(context.getString(R.string.order)));
                                        options.add(formOption);
                                        options1[k] = formOption.getValue();
                                    }
                                    // The added other option uses id -1 and a localised label, and
                                    // is appended after the server options in both lists.
                                    if(question.getAllows_other()){         //Add other option to options array
                                        FormOption formOption = new FormOption();
                                        formOption.setId(-1);
                                        formOption.setValue(context.getString(R.string.form_other));
                                        options.add(formOption);
                                        // Decrementing turns the length back into the last index,
                                        // for example from four to three.
                                        optionLength--;
                                        options1[optionLength] = formOption.getValue();
                                    }

                                    // choices mirrors field_options as plain strings. A question
                                    // without an options array gets neither list, and no other
                                    // option even when allows_other is set.
                                    question.setChoices(options1);
                                    question.setField_options(options);

                                }
                                // Every parsed question starts with an empty answer.
                                question.setAnswer("");
                                question.setOrder(questionObject.optInt(context.getString(R.string.order)));
                                // The dependency object is optional; without it the question gets
                                // no dependency.
                                JSONObject dependencyObject = questionObject.optJSONObject(context.getString(R.string.dependency));
                                if (dependencyObject != null) {
                                    FormDependency formDependency = new FormDependency();
                                    formDependency.setField_id(dependencyObject.optInt(context.getString(R.string.field_id)));
                                    formDependency.setField_uuid(dependencyObject.optString(context.getString(R.string.field_uuid)));
                                    formDependency.setSection_id(dependencyObject.optInt(context.getString(R.string.section_id)));
                                    formDependency.setSection_uuid(dependencyObject.optString(context.getString(R.string.section_uuid)));
                                    formDependency.setValue(dependencyObject.optString(context.getString(R.string.value)));
                                    formDependency.setRule(dependencyObject.optInt(context.getString(R.string.rule)));
                                    question.setDependency(formDependency);
                                }
                                questions.add(question);
                                fields.add(question);
                            } catch (JSONException e) {
                                // Any failure inside one field, including in one of its options,
                                // is logged and skips only that field; the section keeps its other
                                // fields.
                                ParseUtils.log(context, e, ConsentPdfView.class, "Exception at getForm: " + e.getMessage(),
                                        -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                            }
                        }
                        formSection.setFields(fields);
                        formSections.add(formSection);
                    }
                } catch (JSONException e) {
                    // A section entry that is not an object is logged and left out, and later
                    // sections are still parsed.
                    ParseUtils.log(context, e, ConsentPdfView.class, "Exception at getForm: " + e.getMessage(),
                            -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
                }
            }
            // Set whenever a sections array was present, so the list can be empty if every section
            // was skipped.
            form.setSections(formSections);
        }
        return form;
    }
}
