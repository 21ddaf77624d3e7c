/* Stand-in for the host application's com.procedural.ceexport.NativeFileRecordWrapper: a file record the engine's export returns (type only). */
package com.procedural.ceexport;

public class NativeFileRecordWrapper {
}
