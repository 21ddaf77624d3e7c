/*
 * Works on objects addressed by int ids: disposal, child count and lookup, text form and dump.
 */
package com.esri.prt.clients.ce;

public interface IMiscBackend {

	public boolean disposeId(int id);

	public int getNumberOfChildren(int id);

	public int getChild(int id, int child);

	public String getStringRepresentation(int id);

	public void dump(int id);

}
