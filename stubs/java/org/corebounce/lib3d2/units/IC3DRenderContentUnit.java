/* Stand-in for the host application's org.corebounce.lib3d2.units.IC3DRenderContentUnit: a unit of the
render core that draws scene content, with the passes it can draw. */
package org.corebounce.lib3d2.units;

public interface IC3DRenderContentUnit {

	public enum RenderContent {
		AUX, TRANSPARENT, ATTRIBUTES, BOUNDING_BOXES
	}
}
