/*
 * Holds one acupoint as read from ImageTable and passed between screens as the "DATA" Intent
 * extra, which needs Serializable; the ArrayList field is serializable too. The index is text, so
 * comparing indexes as strings would put "10" before "2".
 */
package sqlite;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One acupoint row of ImageTable. img2name is "" when the acupoint has no second image; imgs holds
 * the image names the detail screen shows, in order.
 */
public class DownloadDataObj implements Serializable {
    private String index;
    private String title;
    private String content;
    private String img1name;
    /**
     * Defaults to "" rather than null, matching what single-image rows store in img2name.
     */
    private String img2name = "";
    private ArrayList<String> imgs = new ArrayList<String>();

    public DownloadDataObj() {
    }

    /**
     * Leaves img2name empty and imgs empty; image names for display are added one by one with
     * addImgsString.
     */
    public DownloadDataObj(String index, String title, String content, String img1name) {
        this.index = index;
        this.title = title;
        this.content = content;
        this.img1name = img1name;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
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

    public String getImg1name() {
        return img1name;
    }

    public void setImg1name(String img1name) {
        this.img1name = img1name;
    }

    public String getImg2name() {
        return img2name;
    }

    public void setImg2name(String img2name) {
        this.img2name = img2name;
    }

    public void addImgsString(String imgName) {
        imgs.add(imgName);
    }

    /**
     * Returns the list itself, so adding to it changes this object.
     */
    public ArrayList<String> getImgsString() {
        return imgs;
    }
}
