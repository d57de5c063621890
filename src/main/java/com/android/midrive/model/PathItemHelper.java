package com.android.midrive.model;

import java.util.Stack;

/**
 * Keeps the scroll position of each folder on the path being browsed, with the deepest folder on
 * top.
 */
public class PathItemHelper {
    private Stack<PathItem> mScrollPositionStack = new Stack<PathItem>();

    public void addPathItem(PathItem pathItem) {
        if (mScrollPositionStack.size() <= 0) {
            mScrollPositionStack.push(pathItem);
        } else {
            PathItem topPathItem = mScrollPositionStack.peek();


            // A path under the top entry is pushed, and the same path replaces it. For example,
            // with "/a" on top, "/a/b" is pushed and "/c" or "/ab" is ignored.
            String topPrefix = topPathItem.path.endsWith("/") ? topPathItem.path
                    : topPathItem.path + "/";
            if (pathItem.path.equals(topPathItem.path) || pathItem.path.startsWith(topPrefix)) {
                if (pathItem.path.equals(topPathItem.path)) {
                    mScrollPositionStack.pop();
                }
                mScrollPositionStack.push(pathItem);
            }
        }
    }


    /**
     * Pops until the top entry matches path. If none matches, the stack ends up empty.
     */
    public void deletePathItemByPath(String path) {
        while ((!mScrollPositionStack.isEmpty())
                && (!path.equals(mScrollPositionStack.peek().path))) {
            mScrollPositionStack.pop();
        }
    }

    public void clearPathItem() {
        mScrollPositionStack.clear();
    }

    public PathItem getLastPathItem() {
        PathItem lastPathItem = null;
        if (!mScrollPositionStack.isEmpty()) {
            lastPathItem = mScrollPositionStack.peek();
        }
        return lastPathItem;
    }

}
