/*
 * Wraps the selected packages in one Serializable object. The setter takes an ArrayList so the
 * held list is itself serializable, and getList returns null until the list is set.
 */
package cn.talnono.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 选中的班型，整体作为一个 extra 传给已选班型页 */
public class ClassesWrapper implements Serializable {
    private ArrayList<Classes> list;

    public List<Classes> getList() {
        return list;
    }

    public void setList(ArrayList<Classes> list) {
        this.list = list;
    }
}
