/*
 * Holds a start and end position and a list of Index entries, each read and replaced through a
 * getter and setter.
 */
package com.lanrotra.inkwell;

import java.util.List;

public interface Bucket {

    public long getStart();

    public long getEnd();

    public List<Index> getIndexList();

    public void setStart(long _start);

    public void setEnd(long _end);

    public void setIndexList(List<Index> _indexList);

}
