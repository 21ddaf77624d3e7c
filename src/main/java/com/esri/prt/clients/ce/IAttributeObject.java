package com.esri.prt.clients.ce;

import java.util.UUID;

import org.corebounce.inspectors.InspectorInput;

public interface IAttributeObject extends InspectorInput.IComparator
{
    /** @return the CE scene object's UUID */
    UUID getUUID();

    /**
     * Determines the scene object's id within the parent CE scene object.
     *
     * @return the id (the order is not relevant - any unique id works)
     */
    int getSubObjId();

    /** @return the container object */
    Object getContainer();

    /** The comparison supports attribute objects as well as arbitrary other objects. */
    default public int compare(Object o1, Object o2)
    {
        final int HIGHER = 1;
        final int EQUAL = 0;
        final int LOWER = -1;

        // Sorts null before non-null objects. Two attribute objects are ordered by UUID, then by
        // sub-object id.
        if (o1 == o2) return EQUAL;
        if (o1 instanceof IAttributeObject && o2 instanceof IAttributeObject) {
            IAttributeObject so1 = (IAttributeObject) o1;
            IAttributeObject so2 = (IAttributeObject) o2;
            int comp = so1.getUUID().compareTo(so2.getUUID());
            return comp != 0 ? comp : Integer.compare(so1.getSubObjId(), so2.getSubObjId());
        }
        if (o1 != null && o2 == null) return HIGHER;
        if (o1 == null && o2 != null) return LOWER;
        // Objects of differing types, including an attribute object paired with any other object,
        // are ordered by hashCode. Distinct objects with equal hash codes compare as 0.
        if (o1 != null && o2 != null) {
            // A raw Comparable is used only when both objects have the same class.
            if (o1.getClass() == o2.getClass() && o1 instanceof Comparable) return ((Comparable) o1).compareTo(o2);

            // instance types differ
            return Integer.compare(o1.hashCode(), o2.hashCode());
        }

        return EQUAL;
    }
}
