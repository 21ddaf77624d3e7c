/*
 * Stand-in for the host application's start: a small main that starts the plug-in the way the host does
 * (see Launcher), prints the engine's version and its encoders and decoders, and stops the host again.
 * Usage: Main workspace-folder
 */
package standin.host;

import java.io.File;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.DecoderInfo;
import com.esri.prt.clients.ce.EncoderInfo;

public final class Main {

	private Main() {
	}

	public static void main(final String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Main workspace-folder");
			System.exit(2);
		}
		Launcher.start(new File(args[0]));
		try {
			System.out.println("engine: " + CEClient._getPRTVersion());
			for (final EncoderInfo info : CEClient.getEncoderInfos())
				System.out.println("encoder " + info.getID() + ": " + info.getEncoderName());
			for (final DecoderInfo info : CEClient.getDecoderInfos())
				System.out.println("decoder " + info.getID() + ": " + info.getEncoderName());
		} finally {
			Launcher.stop();
		}
	}
}
