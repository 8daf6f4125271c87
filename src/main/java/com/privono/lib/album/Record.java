/*
 * Holds a source id, title and path; ExportRecord extends it and RecordCache stores it.
 */
package com.privono.lib.album;

public class Record {
    public volatile int sourceId;
    public volatile String title;
    public volatile String path;

    public Record() {}

}
