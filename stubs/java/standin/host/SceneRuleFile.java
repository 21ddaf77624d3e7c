/*
 * Stand-in for the host application's rule file of a scene: the plug-in's RuleFile over a workspace file.
 */
package standin.host;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IFile;

import com.esri.prt.clients.ce.RuleFile;

public final class SceneRuleFile extends RuleFile {

	public SceneRuleFile(final IFile file) {
		super(XFile.get(file));
	}
}
