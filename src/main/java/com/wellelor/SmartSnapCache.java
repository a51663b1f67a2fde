package com.wellelor;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps, for the smart snap session, the feature vectors of the patient's spot images, so that a
 * new image can be matched against them without running the model on every stored image again.
 */
public class SmartSnapCache {
    private static SmartSnapCache instance;

    private List<SmartSnapImageResult> smartSnapImageResults = new ArrayList<>();

    private SmartSnapCache() {
    }

    public static synchronized SmartSnapCache getInstance() {
        if (instance == null)
            instance = new SmartSnapCache();
        return instance;
    }

    public synchronized List<SmartSnapImageResult> getSmartSnapImageResults() {
        return smartSnapImageResults;
    }

    public synchronized void setSmartSnapImageResults(List<SmartSnapImageResult> smartSnapImageResults) {
        this.smartSnapImageResults = smartSnapImageResults != null ? smartSnapImageResults : new ArrayList<>();
    }
}
