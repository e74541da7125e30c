/*
 * Serializable holder for a symptom name, its explanation and two image names kept as strings,
 * filled only by the four-argument constructor.
 */
package com.developer.cd432rs.eMassage;

import java.io.Serializable;
import java.util.ArrayList;

public class SymptomInfo implements Serializable{
    private String symptomName;
    private String explanation;
    private ArrayList<String> imgs = new ArrayList<String>();

    public SymptomInfo() {
    }

    /**
     * Puts the body image name at index 0 of imgs and the skeleton name at index 1.
     */
    public SymptomInfo(String symptomName, String explanation, String bodyImgName, String skeletonImgName) {
        this.symptomName = symptomName;
        this.explanation = explanation;
        imgs.add(bodyImgName);
        imgs.add(skeletonImgName);

    }

    public String getSymptomName() {
        return symptomName;
    }

    public String getExplanation() {
        return explanation;
    }

    /**
     * Returns the live list, so a caller's changes affect this object.
     */
    public ArrayList<String> getImgs() {
        return imgs;
    }
}
