/*
 * Holds one export's state: its context, a result built up per DerivationContext and layer, the
 * current name and any stored Throwable.
 */
package com.esri.prt.clients.ce;

import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ExportResult;

public interface IExportSession {

	public AbstractExportContext getContext();

	public void accumulateExportResult(DerivationContext dc, int layer);

	public ExportResult getResult();

	public String getCurrentName();

	public void setError(Throwable error);

	public Throwable getError();

}
