/* Part of the stand-in for the native engine: ExportManager's natives (the export framework that would
call them is the host's; nothing is prepared, collected or finalised). */
package standin.engine;

import com.esri.prt.clients.ce.IExportSession;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.NativeFileRecordWrapper;

import org.corebounce.util.NativeOutOfMemoryException;

final class Export {
	private Export() {
	}

	static int prepare(final IExportSession session, final AbstractExportContext ctx) throws NativeOutOfMemoryException {
		return 0;
	}

	static NativeFileRecordWrapper[] collect(final long handle, final long seqNo, final double[] camera, final double[] arMatrix,
			final IExportSession session, final AbstractExportContext ctx) throws NativeOutOfMemoryException {
		return new NativeFileRecordWrapper[0];
	}

	static NativeFileRecordWrapper[] finalize(final IExportSession session, final AbstractExportContext ctx)
			throws NativeOutOfMemoryException {
		return new NativeFileRecordWrapper[0];
	}

	static void addCGAProblem(final long handle, final String title, final String desc) {
	}
}
