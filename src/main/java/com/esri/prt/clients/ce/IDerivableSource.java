/*
 * Describes the source that derivables come from: it returns and replaces its IDerivable array and
 * exposes a model, label, UUID, color key, user and palette colors, and layer and variant packed
 * into a float array.
 */
package com.esri.prt.clients.ce;

import java.util.UUID;

import org.corebounce.caf.IPathResolver;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;

public interface IDerivableSource extends IAttributeObject, IC3DOriginProvider, IC3DObject, IPathResolver, IVariantObject {

	public IDerivable[] getDerivables(boolean result);

	public void setDerivables(IDerivable[] derivables);

	public Object getModel();

	public String getLabel();

	@Override
	public UUID getUUID();

	public Object getColorKey();

	public C3DColor getUserColor();

	public C3DColor getPaletteColor();

	public float[] packLayerAndVariant();

}
