/*
 * Directory node with an id and a title, created only by parse.
 */
package cn.talnono.domain;

import org.json.JSONException;
import org.json.JSONObject;

/** 教材精要的目录节点 */
public class Node {
    private String ebookid;
    private String ebooktitle;

    /**
     * getString throws JSONException when either key is missing, so one incomplete entry fails the
     * whole parse.
     */
    public static Node parse(JSONObject json) throws JSONException {
        Node node = new Node();
        node.ebookid = json.getString("ebookid");
        node.ebooktitle = json.getString("ebooktitle");
        return node;
    }

    public String getEbookid() {
        return ebookid;
    }

    public String getEbooktitle() {
        return ebooktitle;
    }
}
