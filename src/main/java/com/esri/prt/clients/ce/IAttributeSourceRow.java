package com.esri.prt.clients.ce;

import java.util.UUID;

import org.corebounce.inspectors.IInspectorInputFilter;
import org.corebounce.ui.IColorTable;

/**
 * An attribute row for IAttributeSourceProvider objects that also acts as an inspector input
 * filter and a color table. Values are read and written per source and context UUID, and a source
 * can be read locally or globally.
 */
public interface IAttributeSourceRow extends IAttributesRow<IAttributeSourceProvider>, IInspectorInputFilter<IAttributeSourceProvider>, IColorTable
{
    /** @return the name including indicator prefix */
    String getNameWithPrefix();

    /** @return the name including annotations */
    String getNameWithStyle();

    /**
     * @param obj the object under inspection
     * @param ctxUUID the context UUID
     * @return the source label
     */
    String getSourceLabel(Object obj, UUID ctxUUID);

    /** @return the source labels */
    String[] getSourceLabels(Object sourceDesc);

    /**
     * @param sceneObj the object under inspection
     * @return the value of the attribute for the given source
     */
    Object getValue(IAttributeSourceProvider sceneObj, Object source, Object rule);

    /**
     * @param sceneObj the object under inspection
     * @return the global value of the attribute for the given source
     */
    Object getValueGlobal(IAttributeSourceProvider sceneObj, Object source, Object rule);

    /** @return whether all given objects have the given value */
    boolean allValuesAreEqualTo(IAttributeSourceProvider[] objs, Object sourceDesc);

    /**
     * @param obj the object whose attribute is changed
     * @param ctx the context UUID
     */
    void setSourceAndValue(IAttributeSourceProvider obj, UUID ctx, Object value);

    /** @return a description of the attribute */
    String getDescription();

    /** @return the label for a default value */
    String getDefaultValueLabel();
}
