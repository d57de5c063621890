/*
 * Holds a path string with two ints, pos and top, each stored exactly as passed.
 */
package com.android.midrive.model;

public class PathItem {
    public String path;
    public int pos;
    public int top;
    public PathItem(String path, int pos, int top) {
        super();
        this.path = path;
        this.pos = pos;
        this.top = top;
    }

}
