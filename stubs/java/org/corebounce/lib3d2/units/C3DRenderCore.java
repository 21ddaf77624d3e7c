/* Stand-in for the host application's org.corebounce.lib3d2.units.C3DRenderCore: keeps the content
units registered with it and counts redraw requests; drawing the views is the host's part. */
package org.corebounce.lib3d2.units;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class C3DRenderCore {

	private final List<IC3DRenderContentUnit> units = new CopyOnWriteArrayList<>();
	private final AtomicInteger redraws = new AtomicInteger();

	void add(IC3DRenderContentUnit unit) {
		units.add(unit);
	}

	public boolean isDisposed() {
		return false;
	}

	public void redrawViews() {
		redraws.incrementAndGet();
	}

	/** How many times redrawViews() was called. */
	public int getRedrawCount() {
		return redraws.get();
	}

	public String getMemoryTrackerName() {
		return "C3DRenderCore";
	}

	/** The first registered unit of the given class, or null. */
	public IC3DRenderContentUnit getRenderContentUnit(Class<?> cls) {
		for (final IC3DRenderContentUnit unit : units) {
			if (cls.isInstance(unit)) {
				return unit;
			}
		}
		return null;
	}

	/** The effect pass being drawn; none outside a frame. */
	public Object getCurrentRenderEffectUnit() {
		return null;
	}
}
