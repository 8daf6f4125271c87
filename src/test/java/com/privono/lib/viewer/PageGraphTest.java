/*
 * Builds a small PageGraph of touch nodes, each tied to a PhotoRenderer. The checks show that
 * adding a node links it to the existing nodes on the same image, with their distance as the
 * weight, that markNeighbours marks those linked nodes, and that removeNode unlinks a node and
 * sets its id to -1. They also show that matchesNode accepts a point only with the same time,
 * within a small distance and while a single node is active.
 */
package com.privono.lib.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privono.lib.viewer.PhotoSensor.Side;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Touch points on the same image are neighbours, weighted by their distance.
 */
@RunWith(RobolectricTestRunner.class)
public class PageGraphTest {

	private static PhotoRenderer image() throws Exception {
		// Each call makes a separate 100x100 image in an 800x600 view; nodes count as neighbours
		// only when they share the same instance.
		return new PhotoRenderer(1, 1, 1, 0L, (short) 0, 100, 100, 800, 600, Side.LEFT, Side.TOP, false);
	}

	@Test
	public void linksPointsOnTheSameImageAndUnlinksRemovedOnes() throws Exception {
		PhotoRenderer a = image();
		PageGraph graph = new PageGraph(4);
		PageGraph.Node n0 = graph.addNode(0, 0, 0, 100L, a, 10);
		PageGraph.Node n1 = graph.addNode(1, 30, 40, 100L, a, 20);
		PageGraph.Node other = graph.addNode(2, 0, 0, 100L, image(), 10);
		// Node id 7 is past the 4 preallocated slots, yet it is still added and linked.
		graph.addNode(7, 3, 4, 100L, a, 30); // beyond the preallocated slots

		assertArrayEquals(new int[] { 1, 7, -1, -1 }, n0.neighbourIds);
		// The weights are distances from (0,0): 50 to (30,40) and 5 to (3,4). Unused entries are
		// -1.
		assertArrayEquals(new int[] { 50, 5, -1, -1 }, n0.neighbourWeights);
		assertEquals(-1, other.neighbourIds[0]);

		graph.markNeighbours(n0);
		assertTrue(graph.getSlot(1).marked && graph.getSlot(7).marked);
		assertFalse(other.marked);

		graph.removeNode(1);
		assertArrayEquals(new int[] { 7, -1, -1, -1 }, n0.neighbourIds);
		// Three nodes remain active after one of the four is removed.
		assertEquals(3, graph.countActive());
		assertEquals(-1, n1.nodeId);
	}

	@Test
	public void longPressNeedsTheSameTimeAndASingleFinger() throws Exception {
		PhotoRenderer a = image();
		PageGraph graph = new PageGraph(4);
		graph.addNode(0, 100, 100, 500L, a, 10);
		// (110,90) is 10 px off in each direction and still matches; (130,100) is 30 px off and
		// does not.
		assertTrue(graph.matchesNode(0, 500L, 110, 90));
		assertFalse(graph.matchesNode(0, 501L, 100, 100));
		assertFalse(graph.matchesNode(0, 500L, 130, 100));
		graph.addNode(1, 300, 300, 500L, a, 10);
		// Once a second node is active, even the exact point and time no longer match.
		assertFalse(graph.matchesNode(0, 500L, 100, 100));
	}
}
