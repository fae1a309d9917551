package org.tmatesoft.translator.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;

/**
 * A node is either a group (children non-null, value null) or a leaf (value non-null, children
 * null).
 */
public class TsTuple {

    private List<TsTuple> children;
    private String value;

    public TsTuple(@NotNull final String token) {
        value = token;
    }

    /**
     * Default constructor. Creates group tuple.
     */
    public TsTuple() {
        children = new LinkedList<TsTuple>();
    }

    /**
     * @return value of an atom or string tuple, null for a group tuple.
     */
    public String getValue() {
        return value;
    }

    /**
     * @param index index of a sub token to get
     * @return child tuple of current group tuple.
     */
    @Nullable
    public TsTuple getChild(int index) {
        // Returns null for an index past the end and for leaf nodes.
        if (getChildren() != null && index < getChildren().size()) {
            return getChildren().get(index);
        } else {
            return null;
        }
    }

    /**
     * @return all children tuples of current group tuple.
     */
    public List<TsTuple> getChildren() {
        return children;
    }

    public void writeTo(@NotNull final Appendable out) throws IOException {
        // An empty group writes nothing, so it is not reproduced as "()" and cannot be told apart
        // from an absent node.
        if (children != null && children.size() > 0) {
            TsTupleParser.openGroup(out);
            for (TsTuple t : children) {
                t.writeTo(out);
            }
            TsTupleParser.closeGroup(out);
        } else if (value != null) {
            TsTupleParser.toStringOrAtom(value, out);
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        try {
            writeTo(sb);
        } catch (IOException e) {
            TsLogger.getLogger().info(e);
        }
        return sb.toString();
    }
}
