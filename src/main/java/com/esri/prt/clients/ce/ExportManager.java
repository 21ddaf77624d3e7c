/*
 * Declares native entry points for export. prepare takes a session and context and returns an int,
 * and collect returns file records for a handle and sequence number given camera and matrix
 * arrays. finalize returns file records at the end, and addCGAProblem attaches a titled problem to
 * a handle.
 */
package com.esri.prt.clients.ce;

import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.IExportStatus;
import com.procedural.ceexport.NativeFileRecordWrapper;

import org.corebounce.util.NativeOutOfMemoryException;

public class ExportManager implements IExportStatus
{
    static native int                  prepare(IExportSession session, AbstractExportContext ctx) throws NativeOutOfMemoryException;

    static native NativeFileRecordWrapper[] collect(long handle, long seqNo, double[] camera, double[] arMatrix, IExportSession session, AbstractExportContext ctx) throws NativeOutOfMemoryException;

    static native NativeFileRecordWrapper[] finalize(IExportSession session, AbstractExportContext ctx) throws NativeOutOfMemoryException;

    static native void addCGAProblem(long handle, String title, String desc);
}
