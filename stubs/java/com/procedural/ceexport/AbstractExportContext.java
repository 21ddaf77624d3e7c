/* Stand-in for the host application's com.procedural.ceexport.AbstractExportContext: the export context handed to the engine's export calls (type only). */
package com.procedural.ceexport;

public abstract class AbstractExportContext {
}
