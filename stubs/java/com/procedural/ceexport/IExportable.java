/* Stand-in for the host application's com.procedural.ceexport.IExportable: an object that can be exported (type only). */
package com.procedural.ceexport;

public interface IExportable {
}
