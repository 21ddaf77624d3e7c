package com.esri.prt.clients.ce;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.math.Vector3Df;

/**
 * A scene object exposing several attribute source lists addressed by index, with
 * getNumAttributeLists giving the count. It also gives the position at which values are sampled.
 */
public interface IAttributeSourceProvider extends IAttributeObject
{
    /** @return Returns the attribute source list at index. */
    ListAdapter<? extends IAttributeSourceRow> getAttributeList(int i);
    
    /** @return Returns the attribute list at index as used by the inspector. */
    ListAdapter<? extends IAttributeSourceRow> getAttributeListForInspector(int i);

    /** @return Returns the number of attribute source lists. */
    int getNumAttributeLists();
    
    /** @return Returns the label of the attribute source list at index. */
    String getAttributeListLabel(int i);

    /** Returns the location at which values must be sampled */
    Vector3Df getSamplingPosXZ();
}
