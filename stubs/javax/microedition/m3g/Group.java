package javax.microedition.m3g;

import java.util.Vector;

// Stand-in for JSR 184 (M3G): a node that keeps its child nodes.
public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        // Unlike M3G, a child that already has a parent is accepted.
        if (child == null || child == this) {
            throw new IllegalArgumentException();
        }
        children.addElement(child);
    }

    public void removeChild(Node child) {
        children.removeElement(child);
    }
}
