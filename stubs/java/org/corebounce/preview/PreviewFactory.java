/* Stand-in for the host application's org.corebounce.preview.PreviewFactory: the host keeps no preview
folders here. */
package org.corebounce.preview;

import org.eclipse.core.resources.IContainer;

public final class PreviewFactory {
	private PreviewFactory() {
	}

	public static boolean isPreviewContainer(final IContainer container) {
		return false;
	}
}
