package com.a.a;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

/**
 * Stand-in for the protobuf-lite runtime's generated-message base class under the obfuscated
 * name that PhotoMetadata extends: a() writes the message, b() gives its encoded size.
 */
public abstract class c {

    public abstract void a(CodedOutputStream output) throws IOException;

    public abstract int b();

    /** The message builder's base: b() copies the builder. */
    public abstract static class a {
        public abstract a b();
    }
}
