/*
 * Serializes a fully set PhotoMetadata.Info into an exactly sized array and parses it back without
 * a schema, checking that the timestamp, flagged flag and height are varints under field numbers
 * 3, 6 and 11.
 */
package com.privono.photo.metadata;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.UnknownFieldSet;

import java.util.Arrays;

import org.junit.Test;

/** The photo metadata message's wire form. */
public class PhotoMetadataTest {

    @Test
    public void everyFieldGoesOutUnderItsOwnNumber() throws Exception {
        PhotoMetadata.Info info = PhotoMetadata.Info.newBuilder().setTitle("cat").setDescription("")
                .setTimestamp(1500000000000L).setPath("/sdcard/cat.jpg").setMimeType("image/jpeg")
                .setFlagged(true).setWidth(64).setHeight(48).setRotation(0).setIso(0).setFocalLength(0)
                .setAperture(0).setShutterSpeed(0).setWhiteBalance(0).setFlashMode(0).setMeteringMode(0)
                .setContrast(0).setSaturation(0).setSharpness(0).setBrightness(0).setColorDepth(0)
                .setBitsPerPixel(0).setTileCount(0).setPageCount(0).setFrameCount(0).build();
        // The array is sized by info.b().
        byte[] bytes = new byte[info.b()];
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        info.a(out);
        // Throws unless the writes filled the array exactly, so the size and the bytes written
        // must agree.
        out.checkNoSpaceLeft();

        UnknownFieldSet fields = UnknownFieldSet.parseFrom(bytes);
        assertEquals(Arrays.asList(1500000000000L), fields.getField(3).getVarintList());
        // The flagged value true goes out as varint 1.
        assertEquals(Arrays.asList(1L), fields.getField(6).getVarintList());
        assertEquals(Arrays.asList(48L), fields.getField(11).getVarintList());
    }
}
