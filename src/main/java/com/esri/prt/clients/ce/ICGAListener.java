package com.esri.prt.clients.ce;

import java.util.Collection;
import java.util.Set;

/** Optional listener for derivation to get notifications about derivations, 
 * disposals and reports.
 */
public interface ICGAListener
{
    /** Callback/notification after derivation, on the SWT thread
     * @param objects the set of objects - not necessarily derived objects!
     */
    void derivedOnSWTThread(Set<DerivationContext> objects);
    
    /** Callback/notification after each disposal
     * @param objects the disposed objects
     */
    void disposed(Collection<DerivationContext> objects);
    
    /** Callback/notification for reports
     * @param objects the set of objects - not necessarily derived objects!
     */
    void setReports(Set<DerivationContext> objects);
}
