package com.b.a.a;

/**
 * Stand-in for the licence-checking library's callback, under the obfuscated name the app uses.
 * A check answers through exactly one method, with a reason code.
 */
public interface f {

	/** The check refused: not licensed. */
	void a(int reason);

	/** The check could not be made. */
	void b(int reason);

	/** The check passed: licensed. The stand-in never calls this. */
	void c(int reason);
}
