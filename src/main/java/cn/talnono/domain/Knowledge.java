/*
 * Recursive node: childlist holds nested nodes of the same type, and all counts are kept as
 * strings. masterkpcount is the only field with a setter, so it is the only value that can be
 * changed in place.
 */
package cn.talnono.domain;

import java.util.List;

/** 知识点单元或章节，字段名与接口返回的字段一致 */
public class Knowledge {
    private String nodeid;
    private String nodename;
    private String unitid;
    private String kpcount;
    private String chlidcount;
    private String masterkpcount;
    private List<Knowledge> childlist;

    /**
     * The getter name differs from the field: getNodeId reads nodeid, and getNodeName reads
     * nodename.
     */
    public String getNodeId() {
        return nodeid;
    }

    public String getNodeName() {
        return nodename;
    }

    public String getUnitid() {
        return unitid;
    }

    public String getKpcount() {
        return kpcount;
    }

    public String getChlidcount() {
        return chlidcount;
    }

    public String getMasterkpcount() {
        return masterkpcount;
    }

    public void setMasterkpcount(String masterkpcount) {
        this.masterkpcount = masterkpcount;
    }

    public List<Knowledge> getChildlist() {
        return childlist;
    }
}
