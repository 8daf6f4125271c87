package com.a.a;

/**
 * Stand-in for the protobuf-lite runtime's uninitialized-message exception under the obfuscated
 * name that PhotoMetadata throws when a required field is missing.
 */
public class e extends RuntimeException {

    public e() {
        super("Message is missing required fields.");
    }
}
