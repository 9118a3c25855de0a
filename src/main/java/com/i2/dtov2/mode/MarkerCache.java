/*
 * Links page markers into a doubly linked chain as pages are fetched. Both methods lock the cache
 * instance.
 */
package com.i2.dtov2.mode;

import java.util.HashMap;
import java.util.Map;

/**
 * The chain of page markers seen while paging through one listing, so a reply can name the marker
 * of the previous page as well as the next. Each node holds the marker that requests one page;
 * its prev is the page before and its next the page after.
 */
public class MarkerCache {
    private final Map<String, CacheNode> nodes = new HashMap<>();

    /**
     * Records that the page requested with marker is followed by the page requested with
     * nextMarker, and returns the node of marker.
     */
    public synchronized CacheNode addOrUpdate(String marker, String nextMarker) {
        // Example: addOrUpdate(null, "m1") creates nodes "" and "m1", with next of "" set to "m1"
        // and prev of "m1" set to "". A later call for "m1" reuses its node instead of adding
        // another.
        CacheNode current = nodes.computeIfAbsent(key(marker), CacheNode::new);
        CacheNode next = nodes.computeIfAbsent(key(nextMarker), CacheNode::new);
        // Skips linking when both markers map to the same key, so a node never points to itself.
        if (next != current) {
            current.next = next;
            next.prev = current;
        }
        return current;
    }

    /**
     * The node of marker, or null when that page was never seen.
     */
    public synchronized CacheNode get(String marker) {
        return nodes.get(key(marker));
    }

    /**
     * null and "" share one entry, and that node's value is "" rather than null.
     */
    private static String key(String marker) {
        return marker == null ? "" : marker;
    }

    public static class CacheNode {
        private final String value;
        /**
         * These links are written under the cache lock but read through getters without it;
         * volatile makes them visible to those readers.
         */
        private volatile CacheNode prev;
        private volatile CacheNode next;

        CacheNode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public CacheNode getPrev() {
            return prev;
        }

        public CacheNode getNext() {
            return next;
        }
    }
}
