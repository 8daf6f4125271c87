/*
 * Keeps touch-point nodes, each with a position, timestamp, radius and owning image, and links
 * each added node both ways to the active nodes on the same image, weighted by integer distance.
 * IDs 0 to size-1 map to a fixed array, and any other ID maps to a node created on demand in an
 * overflow map, so addNode, removeNode and the lookups all go through getSlot. Neighbour lists are
 * kept packed at the front, with -1 marking the end. The graph also keeps a current image and
 * several times that the hit tests read, and reset returns it to the empty state.
 */
package com.privono.lib.viewer;

import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A page graph where each node links to the other 
 * nodes on the same image, weighted by distance.  
 * 
 */
public final class PageGraph {
    
    /**
     * Preallocated nodes for IDs 0 to size-1; each stays in place and is only reset, never
     * replaced.
     */
    private final Node[] slots;
    /**
     * Nodes for IDs outside the array range, created by getSlot on first lookup and dropped only
     * by reset.
     */
    private final HashMap<Integer, Node> overflowNodes = new HashMap<Integer, Node>();
    
    /**
     * Image and time recorded by setCurrent and read by isRepeatHit; null and -1 mean unset.
     */
    private PhotoRenderer currentImage = null;
    private long startTime = -1;
    private long endTime = -1;
    private long lastTime = -1;
    
    /**
     * Also the length of each node's neighbour arrays, so a node can hold at most size links.
     */
    private final int size;
    
    public PageGraph(final int size) {
        this.size = size;
        slots = new Node[this.size];
        for (int i = 0; i < size; i++) {
            slots[i] = new Node(size);
        }
    }
    
//////////////////////////////////////////////////////////////////
//                               node
//////////////////////////////////////////////////////////////////
    
    /**
     * Returns the node for the specified ID.
     */
    public final Node getSlot(final int id) {
        final Node node;
        // In-range IDs always map to a preallocated node, so this branch never creates one.
        if ((id >= 0) && (id < slots.length)) {
            node = slots[id];
        } else {
            node = overflowNodes.get(id);
            // An unknown out-of-range ID, for example -5 or size, gets a fresh inactive node
            // stored under that ID, so this method never returns null.
            if (node == null) {
                final Node newNode = new Node(size);
                overflowNodes.put(id, newNode);
                return newNode;
            }
        }
        return node;
    }
    
    /**
     * Adds node to the graph. 
     */
    public final Node addNode(final int id, final int x, final int y, 
                              final long time, 
                              final PhotoRenderer image,
                              final int radius) {
        
        // update node details
        final Node newNode = getSlot(id);
        // The fields are set before linking because addNeighbour computes each weight from the
        // current x and y of both nodes.
        newNode.x = x;
        newNode.y = y;
        newNode.time = time;
        newNode.nodeId = id;
        newNode.image = image;
        newNode.radius = radius;
        
        // update neighbour list
        for (final Node node : slots) {
            // Skipping the node's own ID keeps a node out of its own list; only nodes holding the
            // same image reference are linked, and each pair is linked from both sides.
            if ((node.nodeId != id) && (node.image == image))  {
                node.addNeighbour(newNode);
                newNode.addNeighbour(node);
            }
        }
        
        // overflow node list
        for (final Node node : overflowNodes.values()) {
            // Overflow nodes get the same two-way linking as array nodes.
            if ((node.nodeId != id) && (node.image == image))  {
                node.addNeighbour(newNode);
                newNode.addNeighbour(node);
            }
        }
        
        return newNode;
    }
    
    /**
     * Moves or resizes a node without touching its time, image or links, so stored neighbour
     * weights keep the old distance.
     */
    public final Node updateNode(final int id, final int x, final int y, final int radius) {
        final Node newNode = getSlot(id);
        newNode.x = x;
        newNode.y = y;
        newNode.nodeId = id;
        newNode.radius = radius;
        return newNode;
    }
        
    /**
     * Removes node from graph. 
     */
    public final void removeNode(final int id) {
        
        final Node node = getSlot(id);
        // The image is read before reset clears it, since it selects which nodes drop their link
        // to this one.
        final PhotoRenderer image = node.image;
        
        // update neighbour list
        for (final Node n : slots) {
            if ((n.nodeId != id) && (n.image == image)) n.removeNeighbour(node);
        }
        
        // overflow list
        for (final Node n : overflowNodes.values()) {
            if ((n.nodeId != id) && (n.image == image)) n.removeNeighbour(node);
        }
        
        // now reset node
        node.reset();
    }
    
    /**
     * Records the node's image and the time as the reference for the next isRepeatHit check.
     */
    public final void setCurrent(final Node node, final long time) {
        this.currentImage = node.image;
        this.lastTime = time;
    }
    
    public final void setStartTime(final long startTime) {
        this.startTime = startTime;
    }
    
    public final void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    /**
     * True when the time since the node's time lies strictly between the two scroll-step settings
     * and the point is under 20 pixels from the node on each axis; for a node at (100,100),
     * (115,85) passes and (120,100) fails.
     */
    public static boolean isInRange(final Node node, final long time, final int x, final int y) {
        return (PhotoSettings.getScrollStepB() < time - node.time) &&
               (time - node.time < PhotoSettings.getScrollStepA()) &&
               (Math.abs(x - node.x) < 20) &&
               (Math.abs(y - node.y) < 20);
    }
    
    /**
     * Adds to isInRange that the time since setCurrent lies strictly between the two fling-step
     * settings and that the node is on the current image.
     */
    public final boolean isRepeatHit(final Node node, final long time, final int x, final int y) {
        return (isInRange(node, time, x, y) &&
                (time - lastTime > PhotoSettings.getFlingStepB()) &&
                (time - lastTime < PhotoSettings.getFlingStepA())) &&
                (currentImage == node.image);
    }
    
    /**
     * After reset startTime is -1, so any time from -1 upward passes the first test and the result
     * then depends only on there being no active nodes.
     */
    public final boolean isIdleAt(final long time) {
        return (startTime <= time) && (countActive() == 0);
    }
    
    /**
     * Needs an exact time match and exactly one active node in the whole graph, not just on this
     * image.
     */
    public final boolean matchesNode(final int id, final long time, final int x, final int y) {
        final Node node = getSlot(id);
        return (node != null) &&
               (node.time == time) &&
               (Math.abs(x - node.x) < 20) &&
               (Math.abs(y - node.y) < 20) &&
               (countActive() == 1);
    }
    
    /**
     * Marks neighbours of this node.
     */
    public final void markNeighbours(final Node node) {
        // Walks the packed neighbour list from the front; the first -1 ends it.
        for (final int neighbourId : node.neighbourIds) {
            if (neighbourId == -1) break;
            final Node slot = getSlot(neighbourId);
            slot.marked = true;
        }
    }
    
    /**
     * Clears the node marks for re-use of this graph.
     */
    public final void clearMarks() {
        // Only the marks change; positions, images and links are kept.
        for (final Node slot : slots) {
            slot.marked = false;
        }
        for (final Node slot : overflowNodes.values()) {
            slot.marked = false;
        }
    }
    
    public final void reset() {
        for (final Node slot : slots) {
            slot.reset();
        }
        // Overflow nodes are discarded, while array nodes are reset in place.
        overflowNodes.clear();
        lastTime = -1;
        startTime = -1;
        endTime = -1;
        currentImage = null;
    }

    public final int countActive() {
        int count = 0;
        for (final Node slot : slots) {
            // A node counts as active while its nodeId is not -1; reset and removeNode set it back
            // to -1.
            if (slot.nodeId != -1) count++;
        }
        for (final Node slot : overflowNodes.values()) {
            if (slot.nodeId != -1) count++;
        }
        return count;
    }
    
    /**
     * Entry i of neighbourWeights is the distance to the node whose ID is entry i of neighbourIds.
     */
    public final class Node {
        // this node
        public volatile int x = -1;
        public volatile int y = -1;
        public volatile long time = -1;
        public volatile int nodeId = -1;
        public volatile PhotoRenderer image = null;
        public volatile int radius = -1;
        
        // graph
        public final int[] neighbourIds;
        
        // set by markNeighbours
        public volatile boolean marked = false;
        public volatile int[] neighbourWeights;
        
        public Node(final int size) {
            neighbourIds = new int[size];
            neighbourWeights = new int[size];
            // Both lists start filled with -1, meaning no neighbours.
            Arrays.fill(neighbourIds, -1);
            Arrays.fill(neighbourWeights, -1);
        }
        
        public final void reset() {
            nodeId = -1;
            y = -1;
            x = -1;
            time = -1;
            image = null;
            radius = -1;
            marked = false;
            Arrays.fill(neighbourIds, -1);
            Arrays.fill(neighbourWeights, -1);
        }
        
        public final void addNeighbour(final Node neighbour) {
            // Uses the first free entry; if all size entries are taken the neighbour is not
            // recorded.
            for (int i = 0; i < neighbourIds.length; i++) {
                if (neighbourIds[i] == -1) {
                    neighbourIds[i] = neighbour.nodeId;
                    // The weight is the distance from this node's position to the neighbour's,
                    // truncated to int.
                    neighbourWeights[i] = (int)PhotoUtil.distance(x, y, neighbour.x, neighbour.y);
                    break;
                }
            }
        }
        
        /**
         * Refreshes the stored weight of an existing link after positions change; an ID not in the
         * list leaves the arrays unchanged.
         */
        public final void updateNeighbour(final Node neighbour) {
            for (int i = 0; i < neighbourIds.length; i++) {
                if (neighbourIds[i] == -1) break;
                if (neighbourIds[i] == neighbour.nodeId) {
                    neighbourWeights[i] = (int)PhotoUtil.distance(x, y, neighbour.x, neighbour.y);
                    break;
                }
            }
        }
        
        public final void removeNeighbour(final Node neighbour) {
            for (int i = 0; i < neighbourIds.length; i++) {
                if (neighbourIds[i] == -1) break;
                if (neighbourIds[i] == neighbour.nodeId) {
                    // Shifts all later entries one place left to keep the list packed; for
                    // [3,5,7], removing 5 gives [3,7,7] before the next step.
                    System.arraycopy(neighbourIds, i + 1, neighbourIds, i, neighbourIds.length - i - 1);
                    System.arraycopy(neighbourWeights, i + 1, neighbourWeights, i, neighbourWeights.length - i - 1);
                    
                    // The shift leaves the old last entry duplicated, so a full list needs its
                    // last entry cleared, turning [3,7,7] into [3,7,-1].
                    if (neighbourIds[neighbourIds.length - 1] != -1) {
                        neighbourIds[neighbourIds.length - 1] = -1;
                        neighbourWeights[neighbourIds.length - 1] = -1;
                    }
                    break;
                }
            }
        }
        
        /**
         * Prints node details.
         */
        public final String toString() {
            final StringBuffer buf = new StringBuffer();
            buf.append("[id: " + nodeId );
            buf.append(" (" + x + "," + y + ")");
            buf.append(" r: " + radius);
            // The page index is printed only when an image is set.
            if (image != null) buf.append(" img: " + image.getPageIndex());
            buf.append(" (" + Arrays.toString(neighbourIds) + ")");
            buf.append(" (");
            for (final int weight : neighbourWeights) {
                buf.append((int)weight + ",");
            }
            buf.append(")");
            buf.append("]");
            return buf.toString();
        }
    }
}
