/*
 * Loads texture frames by name, and turns workspace resources into asset paths or shortened
 * display paths. loadImage maps three builtin: names to bundled frames. Any other name is read as
 * one frame from a file source, and any failure gives null. buildAbsoluteAssetPath resolves an
 * asset reference against the workspace file of its source; for sources inside the ce.lib rules
 * tree it then tries the current project. toString cuts the first matching prefix from a full
 * workspace path, trying the rules folder, the requested folder and then the project, and falls
 * back to the full path.
 */
package com.esri.prt.clients.ce;

import com.procedural.cityengine.version.CEFolder;

import java.io.File;
import java.io.FileNotFoundException;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.misc.C3DAssets;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IFrameSource;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class CEUtilities
{
	private static final Log log = Activator.getDefault().log;

	public static final String CE_LIB_NAME = "ce.lib";

	public static final String ESRI_LIB_NAME = "ESRI.lib";

	public static Frame loadImage(final String textureFileName)
	{
		try
		{
			if ("builtin:unknownasset".equals(textureFileName))
			{
				return C3DAssets.Frames.UNKNONW_ASSET.getFrame();
			}
			if ("builtin:unknowntexture".equals(textureFileName))
			{
				return C3DAssets.Frames.UNKNONW_TEXTURE.getFrame();
			}
			if ("builtin:uvtest".equals(textureFileName))
			{
				return C3DAssets.Frames.UVTEST.getFrame();
			}

			// The source is closed by try-with-resources once its single frame is read. A
			// FileNotFoundException gives null without logging, and any other Throwable is logged
			// as a warning and also gives null.
			try (IFrameSource source = FrameSourceSinkRegistry.newSource(new File(textureFileName)))
			{
				return source.getFrame(0.5);
			}
		}
		catch (final FileNotFoundException ex)
		{
			// ok
			return null;
		}
		catch (final Throwable t)
		{
			log.warning(t);
			return null;
		}
	}

	/**
	 * Returns null when the source name is null or when neither lookup finds a file.
	 */
	public static String buildAbsoluteAssetPath(final String projectRelativeSourceAbsolutePathAssetFileName,
			final String ceRelativeAssetPath)
	{
		if (projectRelativeSourceAbsolutePathAssetFileName == null)
		{
			return null;
		}

		// Only the first workspace file mapped to the source is used. If there is none,
		// resolveFile gets a null context.
		final IFile[] ifiles = WorkspaceResources.toIFile(new File(projectRelativeSourceAbsolutePathAssetFileName));

		final IFile iassetFile = CEClient.resolveFile(CEFolder.ASSETS,
				ifiles.length == 0 ? null : ifiles[0],
				ceRelativeAssetPath, true);

		if (iassetFile != null)
		{
			return WorkspaceResources.toFile(iassetFile).getAbsolutePath();
		}

		// This fallback applies only to sources whose path contains both ce.lib and the rules
		// folder name. For those, the asset is looked up against the current project instead of
		// the source file.
		if (projectRelativeSourceAbsolutePathAssetFileName.contains(CE_LIB_NAME)
				&& projectRelativeSourceAbsolutePathAssetFileName.contains(CEFolder.RULES.toString()))
		{
			final IFile iassetFile2 = CEClient.resolveFile(CEFolder.ASSETS,
					CEFolder.getCurrentProject(), ceRelativeAssetPath, true);

			if (iassetFile2 != null)
			{
				return WorkspaceResources.toFile(iassetFile2).getAbsolutePath();
			}
		}

		return null;
	}

	/**
	 *
	 * @param restrictToFolder
	 *            can be null
	 * @param contextResource
	 *            can be null
	 */
	public static String toString(final CEFolder restrictToFolder, final IResource contextResource,
			final IResource sourceAbsoluteFileName)
	{
		// A null resource gives the empty string, not null.
		if (sourceAbsoluteFileName == null)
		{
			return "";
		}

		final String sourceAbsoluteFileNameStr = TextUtilities.toString(sourceAbsoluteFileName.getFullPath());

		IResource actualContext = contextResource;

		// Without a context the current project is used. If that is also null, the full path is
		// returned unchanged.
		if (null == actualContext)
		{
			actualContext = CEFolder.getCurrentProject();
		}

		if (null != actualContext)
		{
			// With no folder restriction the path is made relative to the context's project, e.g.
			// /P/rules/a.cga becomes rules/a.cga.
			if (null == restrictToFolder)
			{
				final IProject project = actualContext.getProject();

				if (null != project)
				{
					final String projectAbsoluteFileNameStr = addTrailingSlash(TextUtilities.toString(project
							.getFullPath()));

					if (sourceAbsoluteFileNameStr.startsWith(projectAbsoluteFileNameStr))
					{
						return sourceAbsoluteFileNameStr.substring(projectAbsoluteFileNameStr.length());
					}
				}
			}
			else
			{
				// For RULES, a file context is first replaced by its parent. A context not named
				// like the rules folder is then replaced by the project's rules folder, or by the
				// project if it has none. Example: with context /P/rules, the source
				// /P/rules/lib/x.cga gives lib/x.cga.
				if (restrictToFolder == CEFolder.RULES)
				{
					if (!(actualContext instanceof IContainer))
					{
						actualContext = actualContext.getParent();
					}

					if (!actualContext.getName().equals(CEFolder.RULES.toString()))
					{
						final IProject project = actualContext.getProject();

						final IResource rulesFolder = project.findMember(CEFolder.RULES.toString());
						actualContext = rulesFolder == null ? project : rulesFolder;
					}

					final String rulesFolderAbsoluteFileNameStr = addTrailingSlash(TextUtilities
							.toString(actualContext
									.getFullPath()));

					if (sourceAbsoluteFileNameStr.startsWith(rulesFolderAbsoluteFileNameStr))
					{
						return sourceAbsoluteFileNameStr.substring(rulesFolderAbsoluteFileNameStr.length());
					}
				}

				// This is reached for every other folder, and for RULES when the source lay
				// outside the rules context.
				final IContainer contextFolder = restrictToFolder.getFolder(actualContext, false);

				final String contextFolderAbsoluteFileNameStr = addTrailingSlash(
						TextUtilities.toString(contextFolder.getFullPath()));

				if (sourceAbsoluteFileNameStr.startsWith(contextFolderAbsoluteFileNameStr))
				{
					return sourceAbsoluteFileNameStr.substring(contextFolderAbsoluteFileNameStr.length());
				}

				// This is the last fallback: the path relative to the context's project.
				final IProject project = actualContext.getProject();

				if (null != project)
				{
					final String projectAbsoluteFileNameStr = addTrailingSlash(TextUtilities.toString(project
							.getFullPath()));

					if (sourceAbsoluteFileNameStr.startsWith(projectAbsoluteFileNameStr))
					{
						return sourceAbsoluteFileNameStr.substring(projectAbsoluteFileNameStr.length());
					}
				}
			}
		}

		// Reached when no prefix matched or there was no context.
		return sourceAbsoluteFileNameStr;
	}

	/**
	 * The trailing slash stops a prefix such as /P from matching a path under /Project2.
	 */
	private static String addTrailingSlash(final String nonNullString)
	{
		if (nonNullString.endsWith("/"))
		{
			return nonNullString;
		}
		return nonNullString + '/';
	}
}
