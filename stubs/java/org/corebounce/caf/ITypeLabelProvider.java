/* Stand-in for the host application's org.corebounce.caf.ITypeLabelProvider: gives the type label,
 * image and sort key of an object shown in the host's UI. */
package org.corebounce.caf;

import org.eclipse.swt.graphics.Image;

public interface ITypeLabelProvider {

	enum ImageSize {
		SMALL_16x16
	}

	String getTypeLabel();

	Image getTypeImage(ImageSize size);

	float getTypeSortKey();
}
