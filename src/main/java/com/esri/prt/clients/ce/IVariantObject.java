package com.esri.prt.clients.ce;

/**
 * packed: layer and variant
 */
public interface IVariantObject {

	/**
	 * Layer and variant share one long, so their bit widths together cannot exceed 64.
	 */
	public long getVariant();

}
