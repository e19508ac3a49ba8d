/*
 * Tree node for the video chapter structure, parsed with Gson. Child nodes go in childlist and
 * courseware units in units, and units can be filled later from a separate JSON array. selected
 * and free are transient, so they never come from JSON and are false after each parse.
 */
package cn.talnono.domain;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/** 视频章节：1 为课件章节（units 为课件），2 为考点精讲章节或期课（childlist 为节点，节点的 childlist 为考点），3 为考点 */
public class Chapter implements Serializable {
    private int chapterType;
    /**
     * The field names match the JSON keys, so nodeid, videocode and chlidcount keep that spelling
     * even where the accessors use camel case.
     */
    private String title, nodeid, nodename, chlidcount, kpid, videocode, desc;
    private List<Chapter> childlist;
    private List<Unit> units;
    private transient boolean selected, free;

    public static Chapter loadJson(String json) {
        return new Gson().fromJson(json, Chapter.class);
    }

    public void loadUnits(String jsonArray) {
        // The TypeToken keeps the element type, so Gson builds Unit objects rather than maps. Each
        // call replaces any units loaded before.
        units = new Gson().fromJson(jsonArray, new TypeToken<List<Unit>>() { }.getType());
    }

    public int getChapterType() {
        return chapterType;
    }

    public void setChapterType(int chapterType) {
        this.chapterType = chapterType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNodeId() {
        return nodeid;
    }

    public void setNodeId(String nodeId) {
        this.nodeid = nodeId;
    }

    public String getNodeName() {
        return nodename;
    }

    public void setNodeName(String nodeName) {
        this.nodename = nodeName;
    }

    /**
     * The count is returned as the string it was received as, not as a number.
     */
    public String getChlidcount() {
        return chlidcount;
    }

    public String getKpid() {
        return kpid;
    }

    public String getVideoCode() {
        return videocode;
    }

    public void setVideoCode(String videoCode) {
        this.videocode = videoCode;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Has no default value, so this is null when the JSON leaves it out; units works the same way.
     */
    public List<Chapter> getChildlist() {
        return childlist;
    }

    public void setChildlist(List<Chapter> childlist) {
        this.childlist = childlist;
    }

    public List<Unit> getUnits() {
        return units;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }
}
