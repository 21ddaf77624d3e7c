/*
 * Builds the view of one imported CGA rule file by taking from a base RuleFileInfo the attributes
 * and rules that sit directly under the import prefix. The constructor moves each matching entry
 * out of the base lists, renumbers it locally, marks it local and groups attributes by style. The
 * JFace tree and label methods delegate to static helpers on RuleFileInfo.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.CGACommon;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.script.ScriptMethod;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class ImportedRuleFile extends AbstractRuleFileInfo implements ITreeContentProvider {

	private final List<String> importedStyles = new ArrayList<String>();

	public ImportedRuleFile(RuleFileInfo baseRFI, AbstractRuleFileInfo importingRFI, URI uri, String fullPrefix, String[] importedStyles) {
		super(uri, fullPrefix);

		this.attributes = new ArrayList<CGAEntry>();
		this.rules = new ArrayList<CGAEntry>();
		this.annotations = importingRFI.getAnnotations();

		// For prefix a, selectPrefix is STYLE_SEP + "a.". A name part STYLE_SEP + "a.height"
		// matches, but STYLE_SEP + "a.b.height" does not, because its rest "b.height" still holds
		// a period.
		String selectPrefix = CGACommon.STYLE_SEP + fullPrefix + '.';

		for (Iterator<CGAEntry> iter = baseRFI.getAttributes().iterator(); iter.hasNext();) {

			CGAEntry e = iter.next();

			String n = e.getFQName();
			// Keeps the name from the first STYLE_SEP onward; a name without it gives indexOf -1,
			// and substring(-1) throws.
			n = n.substring(n.indexOf(CGACommon.STYLE_SEP));

			if (n.startsWith(selectPrefix) && n.substring(selectPrefix.length()).indexOf('.') < 0) {

				iter.remove();

				// The index is read before add, so moved entries get 0, 1, 2 and so on in base
				// order.
				e.setIndex(this.attributes.size());
				this.attributes.add(e);

				e.setIsLocal();

				// Also drops the entry, matched by identity, from the base file's attribute list
				// for its style.
				CollectionUtilities.removeIdentity(baseRFI.getAttributes(e.getStyle()), e);

				// Creates a style's list when the first attribute of that style arrives.
				List<CGAEntry> styleAttrs = this.style2attrs.get(e.getStyle());
				if (styleAttrs == null) {
					styleAttrs = new ArrayList<CGAEntry>();
					this.style2attrs.put(e.getStyle(), styleAttrs);
				}

				styleAttrs.add(e);

			}

		}

		// Rules use the same prefix test but are not grouped by style.
		for (Iterator<CGAEntry> iter = baseRFI.getRules().iterator(); iter.hasNext();) {

			CGAEntry e = iter.next();

			String n = e.getFQName();
			n = n.substring(n.indexOf(CGACommon.STYLE_SEP));

			if (n.startsWith(selectPrefix) && n.substring(selectPrefix.length()).indexOf('.') < 0) {

				iter.remove();

				e.setIndex(this.rules.size());
				this.rules.add(e);

				e.setIsLocal();

			}

		}

		// Skips empty style names.
		for (String style : importedStyles)
			if (style.length() > 0)
				this.importedStyles.add(style);

	}

	/**
	 * Scripts see this method as getPrefix, although the Java name is getFullPrefix.
	 */
	@ScriptMethod(name = "getPrefix", description = "Gets the import prefix for this rule file.", returnDescription = "The imported prefix of this rule file.", isThreadSave = true)
	public String getFullPrefix() {
		return this.fullPrefix;
	}

	@ScriptMethod(name = "getImportedStyles", description = "Gets the imported styles in this rule file.", returnDescription = "The imported styles in this rule file.", isThreadSave = true)
	public List<String> getImportedStyles() {
		// Returns the field itself, not a copy.
		return this.importedStyles;
	}

	@Override
	public Image getImage(Object element) {
		return RuleFileInfo._getImage(this, element);
	}

	@Override
	public String getText(Object element) {
		return RuleFileInfo._getText(this, element);
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		/* ignore */
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Unlike the other delegations, this one passes only the element and not this file.
		return RuleFileInfo._getChildren(parentElement);
	}

	@Override
	public Object getParent(Object element) {
		return RuleFileInfo._getParent(this, element);
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length != 0;
	}

}
