/*
 * Stand-in for the host application's class-to-bundle lookup: the plug-in's and Eclipse's classes are
 * loaded by the application class loader, so the framework asks here which bundle a class belongs to.
 */
package standin.host;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public final class BundleOfClass implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(final Class<?> cls) {
		return Optional.ofNullable(Launcher.bundleOf(cls));
	}
}
