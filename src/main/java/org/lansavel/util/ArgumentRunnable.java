package org.lansavel.util;

/**
 * A Runnable that hands the argument given at construction to run(T).
 */
public abstract class ArgumentRunnable<T> implements Runnable {

	private final T mArgument;

	public ArgumentRunnable(T argument) {
		mArgument = argument;
	}

	public abstract void run(T argument);

	@Override
	public void run() {
		run(mArgument);
	}
}
