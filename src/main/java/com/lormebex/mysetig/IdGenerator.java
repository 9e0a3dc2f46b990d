/*
 * An atomic counter that starts at 1, where each call returns the current value and bumps it, so
 * concurrent callers get distinct codes.
 */
package com.lormebex.mysetig;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique request codes for PendingIntents.
 */
public final class IdGenerator
{
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private IdGenerator()
	{
	}

	public static int next()
	{
		return (NEXT.getAndIncrement());
	}
}
