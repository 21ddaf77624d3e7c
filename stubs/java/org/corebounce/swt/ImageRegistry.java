/* Stand-in for the host application's org.corebounce.swt.ImageRegistry: images of plug-in bundles, made on the
SWT thread and cached, with the members the plug-in calls. */
package org.corebounce.swt;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

public final class ImageRegistry {
	/** Touched on the SWT thread only; null values record images that could not be made. */
	private static final Map<String, Image> IMAGES = new HashMap<>();

	private ImageRegistry() {
	}

	/**
	 * The image file at path in the bundle pluginId; null when the bundle or the file is missing or no
	 * image can be made (no Display, unreadable format).
	 */
	public static Image getPluginImage(final String pluginId, final String path) {
		final Image[] image = new Image[1];
		ExecDomain.SWT.schedule(() -> image[0] = load(pluginId, path), Exec.SYNC);
		return image[0];
	}

	private static Image load(final String pluginId, final String path) {
		final String key = pluginId + ':' + path;
		if (IMAGES.containsKey(key))
			return IMAGES.get(key);
		Image image = null;
		try {
			final Bundle bundle = Platform.getBundle(pluginId);
			final URL entry = bundle == null ? null : bundle.getEntry(path);
			if (entry != null)
				try (InputStream in = entry.openStream()) {
					image = new Image(Display.getDefault(), in);
				}
		} catch (final Throwable t) {
			image = null;
		}
		// a failure is kept too, so a missing Display is not sought again for this image
		IMAGES.put(key, image);
		return image;
	}
}
