/*
 * Parses a graph of maps joined by portals, then finds and stores a route to a target map and
 * hands out the portal to use on whichever map the hero is on. readBlocks fills nodes, findRoute
 * fills route from the hero's map, and nextWaypoint is polled afterwards as the hero changes maps.
 * The hero's map is taken from GameConfig.flags.spawnX, which is compared with node ids.
 */
package com.melmelix.crown.battle;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The map route graph for auto-walk across maps (MapManager.topoData, RMS "MapTopo" and server
 * 20.92), and the target of the current auto-walk: map mapId (-1 = none), pixel x and y. Each node
 * is a map; each link is a portal, with left = its map, bottom = the map it leads to, and
 * top/right = its x/y on its own map.
 */
public final class MapTopology {

    public short mapId = -1;
    public short x;
    public short y;

    private Vector nodes = new Vector();

    /** The links of the last route found, from the start map on. */
    private Vector route = new Vector();

    /**
     * Layout: short node count; per node a short map id, a byte link count and per link the shorts
     * destination map id, x and y.
     */
    public final void readBlocks(DataInputStream in) throws IOException {
        // Nodes are appended, not replaced, so a second read adds to the graph; getNode then
        // returns the first node with a given id.
        short count = in.readShort();
        for (int i = 0; i < count; i++) {
            RouteSearch node = new RouteSearch();
            node.nodeId = in.readShort();
            byte links = in.readByte();
            for (int j = 0; j < links; j++) {
                ShortRect link = new ShortRect();
                // Each link records its source map so nextWaypoint can match it against the hero's
                // map without its node.
                link.left = node.nodeId;
                link.bottom = in.readShort();
                link.top = in.readShort();
                link.right = in.readShort();
                node.links.addElement(link);
            }
            nodes.addElement(node);
        }
    }

    public final RouteSearch getNode(short id) {
        for (int i = 0; i < nodes.size(); i++) {
            RouteSearch node = (RouteSearch) nodes.elementAt(i);
            if (node.nodeId == id) {
                return node;
            }
        }
        return null;
    }

    /**
     * Takes the target and searches a route to its map from the hero's map; false when the hero's
     * map is not in the graph or no route within 12 links exists.
     */
    public final boolean findRoute(short mapId, short x, short y) {
        // The target is stored even when the search fails.
        this.mapId = mapId;
        this.x = x;
        this.y = y;
        // Cleared first so a failed or shorter search leaves no links from an earlier route.
        route.removeAllElements();
        RouteSearch start = getNode(GameConfig.flags.spawnX);
        return start != null && start.canReach(route, 0, mapId);
    }

    /**
     * The portal of the route on the hero's current map, or null when the route does not pass it.
     */
    public final ShortRect nextWaypoint() {
        // Returns the first link leaving the hero's map; with a route A to B to C and the hero on
        // B, that is B's portal toward C.
        for (int i = 0; i < route.size(); i++) {
            ShortRect link = (ShortRect) route.elementAt(i);
            if (link.left == GameConfig.flags.spawnX) {
                return link;
            }
        }
        return null;
    }
}
