package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;

/**
 * A path element matching nodes by type or name. The pattern matches a node whose data type is named by it
 * (the data's class name without package and "Data", lower case: "bucket", "metric", "onlinecache" ...)
 * or whose name it matches, '*' standing for any characters.
 */
public class QueryPathElement implements IQueryPathElement {
    private final String pattern;

    public QueryPathElement(String pattern) {
        this.pattern = pattern;
    }

    public boolean matches(INode node) {
        INodeData data = node.getData();
        String type = data.getClass().getName();
        type = type.substring(type.lastIndexOf('.') + 1).toLowerCase();
        if (type.endsWith("data")) {
            type = type.substring(0, type.length() - 4);
        }
        return pattern.equals(type) || (data.getName() != null && matches(data.getName(), 0, 0));
    }

    /** @return true if the name from <code>n</code> on matches the pattern from <code>p</code> on */
    private boolean matches(String name, int n, int p) {
        if (p == pattern.length()) {
            return n == name.length();
        }
        if (pattern.charAt(p) == '*') {
            for (int k = n; k <= name.length(); k++) {
                if (matches(name, k, p + 1)) {
                    return true;
                }
            }
            return false;
        }
        return n < name.length() && name.charAt(n) == pattern.charAt(p) && matches(name, n + 1, p + 1);
    }
}
