package com.wellelor;

import java.util.ArrayList;

/**
 * A clinic's template for full-body (TBP) photos: which pose the patient takes and the groups of
 * body parts photographed together. Read from the server's JSON with Gson, so the field names are
 * the JSON keys.
 */
public class TbpTemplate {

    /**
     * The poses a template can use; active_pose holds the ordinal.
     */
    public enum pose {STOOL, WALKING}

    private int id;
    private String name;
    private String internal_name;
    private int active_pose;
    private ArrayList<TbpTemplateGroup> groups;

    /**
     * @return the template's fixed name (e.g. extended or simplified), not shown to users
     */
    public String getInternal_name() {
        return internal_name;
    }

    /**
     * @return the ordinal of the template's pose
     */
    public int getActive_pose() {
        return active_pose;
    }

    public ArrayList<TbpTemplateGroup> getGroups() {
        return groups;
    }
}
