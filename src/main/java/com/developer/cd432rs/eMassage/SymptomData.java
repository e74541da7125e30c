/*
 * Serializable holder that pairs a symptom name and explanation with a list of int image ids; the
 * four-argument constructor is the only code that fills them.
 */
package com.developer.cd432rs.eMassage;

import java.io.Serializable;
import java.util.ArrayList;

public class SymptomData implements Serializable{

    private String symptomName;
    private String explanation;
    private ArrayList<Integer> imgs = new ArrayList<Integer>();
    private String bodyImgName;
    private String skeletonImgName;

    public SymptomData() {
    }

    /**
     * Puts the body id at index 0 of imgs and the skeleton id at index 1.
     */
    public SymptomData(String symptomName, int bodyImgName, int skeletonImgName, String explanation) {
        this.symptomName = symptomName;
        imgs.add(bodyImgName);
        imgs.add(skeletonImgName);
        this.explanation = explanation;
    }

    public String getSymptomName() {
        return symptomName;
    }

    public String getBodyImgName() {
        return bodyImgName;
    }

    public String getSkeletonImgName(){
        return skeletonImgName;
    }

    public String getExplanation() {
        return explanation;
    }

    /**
     * Returns the list itself, so a caller's changes show up in this object.
     */
    public ArrayList<Integer> getImgs(){
        return imgs;
    }

}
