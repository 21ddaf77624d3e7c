/*
 * Stand-in for the host application's start: a small main that starts the plug-in the way the host does
 * (see Launcher), prints the engine's version and its encoders and decoders and, given a rule file and a
 * start rule, generates a rectangle shape with them (own attribute values as name=value arguments), prints
 * its evaluated attributes, reports and print output, and with an output folder exports it as OBJ there.
 * Usage: Main workspace-folder [rule-file start-rule [output-folder]] [name=value ...]
 */
package standin.host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.DecoderInfo;
import com.esri.prt.clients.ce.EncoderInfo;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable.Generate;

public final class Main {

	private Main() {
	}

	public static void main(final String[] args) throws Exception {
		final List<String> positional = new ArrayList<>();
		final Map<String, Object> attributes = new TreeMap<>();
		for (final String arg : args) {
			final int eq = arg.indexOf('=');
			if (eq > 0)
				attributes.put(arg.substring(0, eq), value(arg.substring(eq + 1)));
			else
				positional.add(arg);
		}
		if (positional.size() != 1 && positional.size() != 3 && positional.size() != 4) {
			System.err.println("usage: Main workspace-folder [rule-file start-rule [output-folder]] [name=value ...]");
			System.exit(2);
		}
		Launcher.start(new File(positional.get(0)));
		try {
			System.out.println("engine: " + CEClient._getPRTVersion());
			for (final EncoderInfo info : CEClient.getEncoderInfos())
				System.out.println("encoder " + info.getID() + ": " + info.getEncoderName());
			for (final DecoderInfo info : CEClient.getDecoderInfos())
				System.out.println("decoder " + info.getID() + ": " + info.getEncoderName());
			if (positional.size() > 1)
				generate(new File(positional.get(1)), positional.get(2),
						positional.size() > 3 ? new File(positional.get(3)).getAbsoluteFile() : null, attributes);
		} finally {
			Launcher.stop();
		}
	}

	private static Object value(final String text) {
		if (text.equals("true") || text.equals("false"))
			return Boolean.valueOf(text);
		try {
			return Double.valueOf(text);
		} catch (final NumberFormatException e) {
			return text;
		}
	}

	/** Copies the rule file into the project "main" of the workspace and generates one rectangle with it. */
	private static void generate(final File ruleFile, final String startRule, final File out,
			final Map<String, Object> attributes) throws Exception {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("main");
		if (!project.exists())
			project.create(null);
		project.open(null);
		final File rules = new File(project.getLocation().toFile(), "rules");
		rules.mkdirs();
		Files.copy(ruleFile.toPath(), new File(rules, ruleFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		final IFile file = project.getFile("rules/" + ruleFile.getName());

		final Shape shape = Shape.rectangle("Lot", 0, 0, 20, 10);
		shape.setRuleFile(file, startRule);
		shape.attributes.putAll(attributes);
		final Scene scene = new Scene(shape);
		final EncoderOptionsList ops = new EncoderOptionsList(EnumSet.of(Generate.ATTRIBUTES, Generate.FULL_REPORTS));
		if (out != null) {
			out.mkdirs();
			final EncoderOptions obj = new EncoderOptions(CEClient.getEncoderInfo("standin.OBJEncoder"));
			CEClient.validate(obj);
			ops.add(obj);
		}
		// the host creates generate jobs on its UI thread
		final GenerateJob[] job = new GenerateJob[1];
		ExecDomain.SWT.schedule(() -> {
			try {
				job[0] = new GenerateJob(scene, ops, null, out);
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}, Exec.SYNC);
		job[0].generate(new NullProgressMonitor());
		if (job[0].getException(0) != null || job[0].getException(1) != null)
			System.out.println("error: " + (job[0].getException(0) != null ? job[0].getException(0) : job[0].getException(1)));
		for (final Map.Entry<String, Object> e : new TreeMap<>(job[0].getAttributes(0)).entrySet())
			System.out.println("attribute " + e.getKey() + " = " + e.getValue());
		for (final Map.Entry<String, List<Object>> e : new TreeMap<>(job[0].getReports(0)).entrySet())
			System.out.println("report " + e.getKey() + " = " + e.getValue());
		if (out != null)
			System.out.println("written: " + String.join(", ", out.list()));
	}
}
