package com.b.a.a;

import android.content.Context;

/**
 * Stand-in for the licence-checking library's checker, under the obfuscated name the app uses.
 * The licence server can't be had, so every check is refused: {@link #a(f)} answers "not
 * licensed" through the callback's refusal method, on a thread of its own as a server's answer
 * arrives. It makes no key and accepts none: the key it is given is not read.
 */
public class e {

	/** The reason code that comes with the refusal. */
	public static final int NOT_LICENSED = 1;

	public e(Context context, i policy, String key) {
	}

	/**
	 * Runs a check; the answer is always a refusal, sent to callback.a(NOT_LICENSED).
	 */
	public void a(final f callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.a(NOT_LICENSED);
			}
		}, "licence-check").start();
	}

	/**
	 * Releases the checker. The stand-in holds no connection, so there is nothing to release.
	 */
	public void a() {
	}
}
