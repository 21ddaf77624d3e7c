/* Stand-in for the host application's com.procedural.ceexport.ExportResult: the result of an export session (type only). */
package com.procedural.ceexport;

public class ExportResult {
}
