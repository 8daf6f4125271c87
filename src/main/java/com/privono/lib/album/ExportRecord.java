/*
 * Holds one export line: source id, title, path, count and note. join writes them separated by
 * tabs for toTsv or spaces for toString, escaping tabs in the text fields through AlbumMetaData.
 * parse reads a tab-separated line back into a record.
 */
package com.privono.lib.album;

import com.privono.lib.util.AlbumMetaData;

public final class ExportRecord extends Record {
    public volatile int count = 0;
    public volatile String note;

    public ExportRecord() {}

    public final String toTsv() {
        return join("\t");
    }

    @Override
    public final String toString() {
        return join(" ");
    }

    private String join(String delim) {
        StringBuffer s = new StringBuffer();
        // Column order here must match the index checks in parse: id, title, path, count, note.
        s.append(this.sourceId).append(delim);
        s.append(AlbumMetaData.escapeTab(this.title)).append(delim);
        s.append(AlbumMetaData.escapeTab(this.path)).append(delim);
        s.append(this.count).append(delim);
        s.append(AlbumMetaData.escapeTab(this.note));
        return s.toString();
    }


    public final static ExportRecord parse(String line) {

        ExportRecord r = null;

        if ( line == null ) {
            return null;
        }
        try {
            r = new ExportRecord();
            // String.split drops trailing empty columns, so a line without a note leaves note
            // null, and a shorter line leaves the later fields at their defaults.
            String[] colValues = line.split("\t");

            int count = 0;

            for ( String col : colValues) {

                if ( count == 0 ) {
                    // A non-numeric id or count throws NumberFormatException, which the catch
                    // turns into a null result. For example, "7\tBeach\t/b\t3\tok" parses to id 7
                    // and count 3, and any columns after the fifth are ignored.
                    r.sourceId = Integer.parseInt( col);
                } else if ( count == 1 ) {
                    r.title = ( col == null) ? "" : col;
                } else if ( count == 2 ) {
                    r.path = ( col == null) ? "" : col;
                } else if ( count == 3 ) {
                    r.count = ( col == null) ? 0 : Integer.parseInt( col);
                } else if ( count == 4 ) {
                    r.note = col;
                }
                count++;
            }
        }  catch (Exception e) {
            r = null;
        }
        return r;
    }

}
