/*
 * Updates Flags for an annotated CGA item within a category and adds options to an export context.
 */
package com.esri.prt.clients.ce;

import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.procedural.ceexport.AbstractExportContext;

import org.corebounce.caf.Flags;

public interface IExportUIContributor {

	public void updateFlags(String category, ISimpleAnnotated annotated, Flags flags);

	public void addOptions(AbstractExportContext ctx);

}
