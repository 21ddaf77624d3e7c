/* Stand-in for the host application's org.corebounce.ui.IColorTable: a type-only super-interface here. */
package org.corebounce.ui;

public interface IColorTable {
}
