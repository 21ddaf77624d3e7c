/*
 * Groups the files that make up one rule, with one slot each for a cga, vcga, cgb and rpk file,
 * each filled by sorting an incoming file through the static type checks. Most accessors read the
 * first non-null slot in the order cga, vcga, cgb, rpk, so name, path, location, project and
 * existence all describe the same file that getXFile returns. Identity comes from a per-instance
 * object ID rather than from the files, so two instances over the same file are not equal. A
 * static helper turns a rule base into either its RPK file or its project.
 */
package com.esri.prt.clients.ce;

import com.esri.lang.cga.CGAFileResolver;
import com.procedural.cityengine.version.CEFolder;

import java.io.File;
import java.net.URI;

import org.corebounce.collections.IObjectID;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public abstract class RuleFile implements IObjectID {

	public static final String CGA_EXT      = "cga";
	public static final String VCGA_EXT     = "vcga";
	public static final String CGB_EXT      = "cgb";
	public static final String RPK_EXT      = "rpk";
	/**
	 * Char plus String concatenation, giving the extension with a leading dot.
	 */
	public static final String CGB_EXT_WITH_DOT = '.'+CGB_EXT;
	public static final String CGA_EXT_WITH_DOT = '.'+CGA_EXT;
	public static final String VCGA_EXT_WITH_DOT = '.'+VCGA_EXT;
	public static final String RPK_EXT_WITH_DOT = '.'+RPK_EXT;

	// common extensions
	public static final String [] CGA_VCGA_EXT          = new String[] { CGA_EXT,VCGA_EXT };
	public static final String [] CGA_VCGA_CGB_EXT      = new String[] { CGA_EXT,VCGA_EXT,CGB_EXT };
	/**
	 * Full extension list that isRuleFile matches against.
	 */
	public static final String [] CGA_VCGA_CGB_RPK_EXT  = new String[] { CGA_EXT,VCGA_EXT,CGB_EXT,RPK_EXT };


	@Override
	public long getObjectID() {
		return oid;
	}

	///////////////////////////////////////////////////////////////////
	// instance members
	///////////////////////////////////////////////////////////////////
	private final long oid = ClassUtilities.getNewObjectID();
	/**
	 * Slots for the rule's variants; repeated update calls can fill several, and accessors prefer
	 * them in declaration order.
	 */
	protected XFile
		cga,
		vcga,
		cgb,
		rpk;


	///////////////////////////////////////////////////////////////////
	// constructors, initializers
	///////////////////////////////////////////////////////////////////
	protected RuleFile(XFile rf) {
		update(rf);
	}

	/**
	 * The first matching check wins, so a file is stored in at most one slot per call; a file that
	 * matches no type, such as an unreadable .cgb, changes nothing and trips the assertion only if
	 * every slot is still empty.
	 */
	protected void update(XFile rf) {
		if(isCGAFile(rf))
			this.cga = rf;

		else
			if(isVCGAFile(rf))
			this.vcga = rf;

		else
			if(isCGBFile(rf))
			this.cgb = rf;

		else
			if(isRPKFile(rf))
			this.rpk = rf;

		assert(this.cga != null || this.vcga != null   || this.cgb != null || this.rpk != null);
	}

	/**
	 * Copies the slot references but draws a fresh object ID, so the copy never equals its source.
	 */
	public RuleFile(RuleFile rf) {
		this.cga  = rf.cga;
		this.vcga = rf.vcga;
		this.cgb  = rf.cgb;
		this.rpk  = rf.rpk;
		assert(this.cga != null || this.vcga != null || this.cgb != null || this.rpk != null);
	}

	///////////////////////////////////////////////////////////////////
	// methods
	///////////////////////////////////////////////////////////////////

	public String getName() {
		if(cga != null)
			return cga.getName();
		if(vcga != null)
			return vcga.getName();
		if(cgb != null)
			return cgb.getName();
		if(rpk != null)
			return rpk.getName();
		return null;
	}

	public XFile getCGAFile() {
		return cga;
	}

	public XFile getVCGAFile() {
		return vcga;
	}

	public IFile getIFile() {
		final XFile xfile = getXFile();
		if(xfile == null)
			return null;
		return (IFile)XFile.getIResource(xfile);
	}

	/**
	 * The same cga, vcga, cgb, rpk preference as the other accessors; null only when no slot is
	 * set.
	 */
	public synchronized XFile getXFile() {
		if(cga != null)
			return cga;
		if(vcga != null)
			return vcga;
		if(cgb != null)
			return cgb;
		if(rpk != null)
			return rpk;
		return null;
	}

	public IPath getFullPath() {
		if(cga != null)
			return cga.getFullPath();
		if(vcga != null)
			return vcga.getFullPath();
		if(cgb != null)
			return cgb.getFullPath();
		if(rpk != null)
			return rpk.getFullPath();
		return null;
	}

	public static boolean isCGAFile(XFile file) {
		return CGAFileResolver.isCGAFile(file);
	}

	public static boolean isVCGAFile(XFile file) {
		return CGAFileResolver.isVCGAFile(file);
	}

	/**
	 * Requires a non-null file, the cgb extension and a readable file; all three must hold.
	 */
	public static boolean isCGBFile(XFile file) {
		if(file == null)
			return false;

		if(!TextUtilities.hasFileExtension(file.getName(), new String[] { CGB_EXT }))
			return false;

		if(!file.isReadable())
			return false;

		return true;
	}

	public static boolean isRPKFile(XFile file) {
		if(file == null)
			return false;

		if(!TextUtilities.hasFileExtension(file.getName(), new String[] { RPK_EXT }))
			return false;

		if(!file.isReadable())
			return false;

		return true;
	}

	/**
	 * Checks the extension against all four types plus readability, without going through the CGA
	 * resolver the cga and vcga checks use.
	 */
	public static boolean isRuleFile(XFile file) {
		if(file == null)
			return false;

		if(!TextUtilities.hasFileExtension(file.getName(), CGA_VCGA_CGB_RPK_EXT))
			return false;

		if(!file.isReadable())
			return false;

		return true;
	}

	/**
	 * Reports whether the slot is filled, not whether the file still exists or is readable.
	 */
	public boolean isCGAFile() {
		if(cga != null)
			return true;
		return false;
	}

	public boolean isVCGAFile() {
		if(vcga != null)
			return true;
		return false;
	}

	public boolean isCGBFile() {
		if(cgb != null)
			return true;
		return false;
	}

	public boolean isRPKFile() {
		if(rpk != null)
			return true;
		return false;
	}

	public boolean exists() {
		if(cga != null)
			return cga.exists();
		if(vcga != null)
			return vcga.exists();
		if(cgb != null)
			return cgb.exists();
		if(rpk != null)
			return rpk.exists();
		return false;
	}

	public URI getLocationURI() {
		if(cga != null)
			return cga.getLocationURI();
		if(vcga != null)
			return vcga.getLocationURI();
		if(cgb != null)
			return cgb.getLocationURI();
		if(rpk != null)
			return rpk.getLocationURI();
		return null;
	}

	/**
	 * Newest timestamp over all filled slots, unlike the other accessors; with cga at 100 and rpk
	 * at 250 it returns 250, and with no slots it returns the starting -1.
	 */
	public long getLastModified() {
		long ts = -1;
		if(cga != null)
			ts = Math.max(ts, cga.lastModified());
		if(vcga != null)
			ts = Math.max(ts, vcga.lastModified());
		if(cgb != null)
			ts = Math.max(ts, cgb.lastModified());
		if(rpk != null)
			ts = Math.max(ts, rpk.lastModified());
		return ts;
	}

	////////////////////////////////////////////////////////////////////
	// equals
	////////////////////////////////////////////////////////////////////
	@Override
	public int hashCode() {
		// Truncates the object ID to an int; equal IDs still give equal hashes, which matches
		// equals.
		return (int) oid;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof RuleFile) {
			final RuleFile other = (RuleFile)obj;
			if(other.getObjectID() == this.getObjectID())
				return true;
		}
		return false;
	}

	public IProject getProject() {
		if(cga != null)
			return cga.getProject();
		if(vcga != null)
			return vcga.getProject();
		if(cgb != null)
			return cgb.getProject();
		if(rpk != null)
			return rpk.getProject();
		return null;
	}

	/**
	 * Takes the rule base from the generate context when one is given, else from the derivable
	 * itself.
	 */
	public static IResource getProjectOrRPK(IGenerateContext gc, IDerivable md) {
		try {
			final String ruleBase = gc != null ? gc.getRuleBase(md) : md.getRuleBase();

			IResource r = WorkspaceResources.toIResource(ruleBase, true);
			// A rule base with no workspace resource is resolved against the current project
			// instead.
			if(r == null)
				r = CEFolder.getCurrentProject();

			final IFile resolved = CEClient.resolveFile(CEFolder.RULES, r, ruleBase, true);
			// An RPK is returned as the file itself, any other rule file as its project; an
			// unresolved file gives null.
			return resolved == null ? null : isRPKFile(XFile.get(resolved)) ? resolved : resolved.getProject();
		}
		catch(Throwable ignore) {}
		return null;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// Each filled slot is followed by the platform path separator, leaving a trailing
		// separator; no slots give an empty string.
		if(cga != null)
			sb.append(cga).append(File.pathSeparator);
		if(vcga != null)
			sb.append(vcga).append(File.pathSeparator);
		if(cgb != null)
			sb.append(cgb).append(File.pathSeparator);
		if(rpk != null)
			sb.append(rpk).append(File.pathSeparator);
		return sb.toString();
	}
}
