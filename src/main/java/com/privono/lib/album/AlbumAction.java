/*
 * Describes one hide or unhide request over a list of album ids. Worker code records pending ids
 * and collected AlbumState objects, and steps the request through ready, started, finished and
 * cancelled flags. Every mutator and the flag getters are synchronized on the action.
 */
package com.privono.lib.album;

import java.util.ArrayList;

public final class AlbumAction {

	/**
	 * Neither constant is final; toString labels any type other than HIDE as an unhide.
	 */
	public static int HIDE = 0;
	public static int UNHIDE = 0x01;

	private final ArrayList<Integer> ids;
	private final ArrayList<Integer> pendingIds = new ArrayList<Integer>();
	private final ArrayList<AlbumState> albums = new ArrayList<AlbumState>();
	private final int type;
	private boolean ready = false;
	private boolean started = false;
	private boolean finished = false;
	private boolean cancelled = false;

	public AlbumAction( int type, ArrayList<Integer> ids) {
		this.type = type;
		// The list is stored as given, so later changes by the caller show through getIds.
		this.ids = ids;
	}

	public final int getType() {
		return this.type;
	}

	public final ArrayList<Integer> getIds() {
		return this.ids;
	}

	public final synchronized void addPendingId( int id) {
		this.pendingIds.add(id);
	}

	public final synchronized void addAlbum( AlbumState a) {
		this.albums.add(a);
	}

	public final synchronized ArrayList<AlbumState> getAlbums() {
		// Returns the internal list itself, so albums added later appear in it.
		return this.albums;
	}

	public final synchronized int getPendingCount() {
		return this.pendingIds.size();
	}

	public final synchronized void setReady( boolean ready) {
		this.ready = ready;
	}

	public final synchronized boolean isReady() {
		return this.ready;
	}

	public final synchronized boolean isStarted() {
		return this.started;
	}

	public final synchronized void markStarted() {
		this.started = true;
	}

	public final synchronized boolean isFinished() {
		return this.finished;
	}

	public final synchronized void markFinished() {
		this.finished = true;
	}

	public final synchronized boolean isCancelled() {
		return this.cancelled;
	}

	public final synchronized void markCancelled() {
		this.cancelled = true;
	}

	public final String toString() {

		StringBuffer s = new StringBuffer();
		// For example, type 0 with ids [3, 7] gives "Action: HIDE_ALBUM, Ids: [3, 7]".
		String title = ( this.type == HIDE) ? "HIDE_ALBUM" : "UNHIDE_ALBUM";
		s.append("Action: ").append(title);
		s.append(", Ids: ").append( this.ids.toString());
		return s.toString();

	}

}
