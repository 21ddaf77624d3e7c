/*
 * Exposes one long entry of a statistics array as a system info value and refreshes the array at
 * most once per generation.
 */
package com.esri.prt.clients.ce;

import org.corebounce.util.SystemInfoLeaf;

public abstract class NativeInfo extends SystemInfoLeaf<Long> implements
		Runnable {

	final long[] values;
	final int idx;

	public NativeInfo(String name, String description, long[] values, int idx) {
		super(name, description);
		this.values = values;
		this.idx = idx;
	}

	/**
	 * runStatistics runs only when the generation differs from the last one recorded, so repeated
	 * reads within one generation reuse values[idx].
	 */
	@Override
	public Long getValue(int generation) {
		if (generation != getAndSetLastGeneration(generation))
			runStatistics();
		return values[idx];
	}

	@Override
	public void run() {
		getStatistics(values);
	}

	protected abstract void runStatistics();

	protected abstract void getStatistics(long[] values);

	protected abstract int getAndSetLastGeneration(int generation);

}
