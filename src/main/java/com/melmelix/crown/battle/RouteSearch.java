/*
 * Depth-first reachability test over nodes from MapManager.topoData. Each node holds links whose
 * bottom field names the next node, and canReach tries the links in order, recursing into each
 * neighbour that exists.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.core.MapManager;
import java.util.Vector;

final class RouteSearch {

    public short nodeId;

    public Vector links = new Vector();

    /**
     * vector is the path of links taken so far and is restored on each false return. A link is
     * skipped when it leads back here or its bottom equals the left of a link on the path. Past
     * depth 12 the first followable link ends this node with false.
     */
    public final boolean canReach(Vector vector, int depth, short target) {
        if (this.nodeId == target) {
            return true;
        }
        for (int i = 0; i < this.links.size(); i++) {
            ShortRect link = (ShortRect) this.links.elementAt(i);
            boolean seen = link.bottom == this.nodeId;
            int j = 0;
            while (j < vector.size()) {
                ShortRect visited = (ShortRect) vector.elementAt(j);
                seen = link.bottom == visited.left || seen;
                j++;
            }
            if (!seen) {
                vector.addElement(link);
                RouteSearch next = MapManager.topoData.getNode(link.bottom);
                if (next != null) {
                    if (depth > 12) {
                        vector.removeElement(link);
                        return false;
                    }
                    if (next.canReach(vector, depth + 1, target)) {
                        return true;
                    }
                }
                vector.removeElement(link);
            }
        }
        return false;
    }
}
