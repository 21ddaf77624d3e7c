/*
 * Describes one attribute row bound to an origin of type T. It covers the row's CGA type and
 * annotation ranges, its names, and reading, formatting, parsing and writing its value for that
 * origin.
 */
package com.esri.prt.clients.ce;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;

import org.corebounce.caf.IIsMutable;

public interface IAttributesRow<T> extends IIsMutable
{
    /**
     * Integer.MIN_VALUE serves as a marker returned by getIndentationLevel for addon rows, not as
     * a real depth.
     */
    final int INDENT_PSHELF_ADDON = Integer.MIN_VALUE;

    CGABackendInfo.Type           getType();

    Annotation.FloatRange         getAnnotationFloatRange();

    Annotation.EnumRange          getEnumRange();

    String[]                      getTypeOfStringAnnotation();

    String                        getUIName();

    String                        getName();

    Object                        getValue(T origin);

    String                        getValueString(T origin);

    void                          setValue(T origin, Object value);

    String                        formatValue(Object value);

    Object                        parse(String input);

    Object                        parseSingleValue(String input);

    /** @return the indentation level of the row. <tt>INDENT_PSHELF_ADDON</tt> means it is handled as an ADDON. */
    int                           getIndentationLevel();
}
