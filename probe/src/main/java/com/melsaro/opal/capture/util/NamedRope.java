/*
 * Keeps a stack of path segments in a doubly linked list and maps each pushed key to its node, so
 * that node can later be moved or truncated. The base node is never popped. root is the current
 * top, and nodes above root are spares that later pushes reuse, with at most max_strings ever
 * created. Each node caches its joined path and symbol-table token until an ancestor changes.
 */
package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;

import java.util.HashMap;
import java.util.NoSuchElementException;

// not thread safe
// Makes a rope, like cons cells
public class NamedRope {
    /**
     * Shared across all ropes, so the depth warning is logged only once overall.
     */
    private static boolean exceeded_max_strings_logged = false;
    private final int max_strings;
    private final String path_seperator;
    private final IStringSymbolTableGen symbolTable;
    /**
     * maps a (key name) to a node
     */
    private final HashMap named_nodes = new HashMap();
    /**
     * Number of nodes created beyond the base. Nodes are never freed, so this is a high-water mark
     * that is checked against max_strings.
     */
    private int created_depth = 0;
    private Node root = new Node();

    /**
     * Removes any node named 'key', then pushes the value 'value' under that key.
     */
    public void push(String key, String value) {
        // Removing first keeps one node per key. remove parks the old node directly above root, so
        // the push below reuses it.
        remove(key);
        root = root.push(key, value);
    }

    /**
     * Drops the named node and everything pushed after it, then pushes. For example, a, k=b, c
     * followed by replaceWithTruncate("k", "x") leaves a, x. If the key is absent, the value is
     * simply pushed on top.
     */
    public void replaceWithTruncate(String key, String value) {
        cutBefore(key);
        root = root.push(key, value);
    }

    /**
     * No level.  Works like a stack.
     */
    public void push(String value) {
        root = root.push(null, value);
    }

    /**
     * Opposite of push
     */
    public void pop() {
        root = root.remove();
    }

    /**
     * removes node from list and chains the precceding and following
     */
    public void remove(String key) {
        Node n = (Node) named_nodes.get(key);
        if (n == null) return;

        if (n == root) pop();
        else {
            n.prev.next = n.next;
            if (n.next != null) n.next.prev = n.prev;

            /* invalidate cached values of the following nodes */
            Node upto = n;
            // n is not root, so this walk reaches root. Every node after n now has a different
            // parent chain, so each drops its cached path and token.
            do {
                upto = upto.next;
                upto.parentChanged();
            } while (upto != root);

            n.remove();
            /* n is temporarily fully removed from list (from POV of someone forwards) */

            n.parentChanged();

            if (root.next != null) {
                root.next.prev = n;
                n.next = root.next;
            } else {
                n.next = null;
            }

            // Parks n as the spare slot directly above root, where the next push will reuse it.
            n.prev = root;
            root.next = n;
        }
    }

    public void cutBefore(String key) {
        Node n = (Node) named_nodes.get(key);
        if (n == null) return;

        while (n != root) this.pop();
        this.pop(); //and the node itself
    }

    public void clear() {
        while (root.prev != null) {
            this.pop();
        }
    }

    public String toString() {
        return root.toString();
    }

    public int getToken() {
        return root.getToken();
    }


    public NamedRope(String path_seperator, int max_strings, IStringSymbolTableGen symbolTable) {
        this.path_seperator = path_seperator;
        this.max_strings = max_strings;
        this.symbolTable = symbolTable;
    }

    private class Node {
        private Node prev;
        private Node next;
        private String value;
        private String name;
        private int token;
        private int shortValueIndex;

        public Node push(String name, String value) {
            if (value == null)
                value = "";
            if (this.next == null) {
                // don't throw an exception, log the error once and proceed gracefully
                if (created_depth >= max_strings) {
                    if (!exceeded_max_strings_logged) {
                        LoggerManager.warning(this, "Exceeded maximum annotation depth of " + max_strings + " at least once - first time on '" + value + "'.  Will be handled gracefully, but you can potentially lose some diagnostics data.  This message is only logged once.", new NoSuchElementException());
                        exceeded_max_strings_logged = true;
                    }
                    return this;
                }
                this.next = new Node(this);
                created_depth++;
            }
            Node n = this.next;
            n.name = name;
            n.value = value;
            n.shortValueIndex = -1;
            n.token = -1;
            if (name != null) named_nodes.put(name, n);
            return n;
        }

        public Node remove() {
            if (this.prev == null) throw new NoSuchElementException();
            if (this.name != null) named_nodes.remove(name);
            return this.prev;
        }

        public String toString() {
            if (this.shortValueIndex < 0) {

                // Nodes directly above the base keep their own value. Deeper nodes build prev's
                // path plus the separator plus their value, record where their own part starts,
                // and store the whole path. With "/" as separator, pushing a then b renders b as
                // "a/b" with shortValueIndex 2.
                if (this.prev.prev != null) {
                    String prevVal = this.prev.toString();
                    StringBuffer sb = new StringBuffer(prevVal.length() + path_seperator.length() + value.length());
                    sb.append(prevVal);
                    sb.append(path_seperator);
                    this.shortValueIndex = sb.length();
                    sb.append(value);
                    this.value = sb.toString();
                }
            }
            return this.value;
        }

        public int getToken() {
            if (token == -1) {
                token = symbolTable.getToken(this.toString());
            }
            return token;
        }

        /**
         * Strips a cached prefix back to the node's own segment, so "a/b" with index 2 becomes
         * "b". It also forgets the token, so both are rebuilt on next use.
         */
        public void parentChanged() {
            token = -1;
            if (shortValueIndex >= 0) {
                value = value.substring(shortValueIndex);
                shortValueIndex = -1;
            }
        }

        private Node() {
            prev = null;
            next = null;
            token = -1;
            shortValueIndex = 0;
            value = "";
        }

        private Node(Node prev) {
            prev.next = this;
            this.prev = prev;
        }
    }
}
