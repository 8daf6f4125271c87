package com.a.a;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the protobuf-lite runtime's coded output stream under the obfuscated name that
 * PhotoMetadata calls. It has only those members and hands the encoding on to the served
 * protobuf runtime (com.google.protobuf.CodedOutputStream).
 */
public final class b {

    private final CodedOutputStream out;

    /** Writes to the given stream; flush() pushes the buffered bytes out. */
    public b(OutputStream os) {
        this.out = CodedOutputStream.newInstance(os);
    }

    public final void flush() throws IOException {
        out.flush();
    }

    /** A string field with its tag. */
    public final void a(int field, String value) throws IOException {
        out.writeString(field, value);
    }

    /** An int32 field with its tag. */
    public final void a(int field, int value) throws IOException {
        out.writeInt32(field, value);
    }

    /** An int64 value without a tag. */
    public final void a(long value) throws IOException {
        out.writeInt64NoTag(value);
    }

    /** A bool value without a tag. */
    public final void a(boolean value) throws IOException {
        out.writeBoolNoTag(value);
    }

    /** Size of a string field with its tag. */
    public static int b(int field, String value) {
        return CodedOutputStream.computeStringSize(field, value);
    }

    /** Size of an int32 field with its tag. */
    public static int b(int field, int value) {
        return CodedOutputStream.computeInt32Size(field, value);
    }

    /** Size of an int64 value without a tag. */
    public static int b(long value) {
        return CodedOutputStream.computeInt64SizeNoTag(value);
    }

    /** Size of a bool value without a tag. */
    public static int a() {
        return CodedOutputStream.computeBoolSizeNoTag(false);
    }
}
