/* Stand-in for the host application's com.procedural.ceexport.IExportStatus: the status of an export (type only). */
package com.procedural.ceexport;

public interface IExportStatus {
}
