/*
 * Keeps classpath-style paths to icon images; interface fields are implicitly public, static and
 * final.
 */
package com.esri.prt.clients.ce;

public interface IImageKeys {

	public String ANNOT = "/icons/annot.png";
	public String IMPORT = "/icons/import.png";
	public String RULE = "/icons/rule.png";
	public String ATTR = "/icons/attr.png";

	public String SM_SHAPE = "/icons/CE-sceneEditor-shape.svg";
	public String WD_SHAPE = "/icons/CE-inspector-shape.svg";

	public String DELETE = "/icons/delete.gif";
	public String EDIT = "/icons/edit.png";

}
