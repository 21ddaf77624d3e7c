/*
 * An IGenerateContext that supplies its own derivables array and MegaMap while passing every other
 * call to a parent context. getDerivables, getNumDerivables and getMM answer from this object's
 * fields. All other getters, the rule-file queries and the neighborhood searches return the
 * parent's answer. The setters for user, object, shape, layers and cache key write through to the
 * parent, so a flag set here is seen by the parent and by any other context that shares it.
 */
package com.esri.prt.clients.ce;

import com.procedural.coords.CoordSys;

import java.util.Collection;
import java.util.Set;

import org.corebounce.lib3d2.IC3DObjectSetProvider;

public final class SliceContext implements IGenerateContext{

	private final IGenerateContext parent;
	/**
	 * Held by reference as passed, so later changes to the caller's array show through
	 * getDerivables and getNumDerivables.
	 */
	private final IDerivable[] derivables;
	private final MegaMap megaMap;

	/**
	 * No argument is checked; a null derivables makes getNumDerivables throw NullPointerException.
	 */
	SliceContext(final IGenerateContext parent, final IDerivable[] derivables, final MegaMap megaMap) {
		this.parent = parent;
		this.derivables = derivables;
		this.megaMap = megaMap;
	}

	@Override
	public CoordSys getCoordSys() {
		return parent.getCoordSys();
	}

	@Override
	public RuleFileInfo getRuleFileInfo(String fileName) {
		return parent.getRuleFileInfo(fileName);
	}

	@Override
	public Collection<IDerivable> findDerivablesWithRuleInXZNeighborhood(IDerivable source, float distance, Set<IDerivable> reuse) {
		return parent.findDerivablesWithRuleInXZNeighborhood(source, distance,reuse);
	}

	@Override
	public Collection<IDerivable> findDerivablesWithRule(IC3DObjectSetProvider area) {
		return parent.findDerivablesWithRule(area);
	}

	@Override
	public float getNeighborhoodDistance(boolean pairwise, boolean multiSided) {
		return parent.getNeighborhoodDistance(pairwise, multiSided);
	}

	@Override
	public IDerivable[] getDerivables() {
		return derivables;
	}

	@Override
	public MegaMap getMM() {
		return megaMap;
	}

	@Override
	public int getNumDerivables() {
		return derivables.length;
	}

	@Override
	public void setUser(boolean user) {
		// Nothing is stored locally; this and the following setters change the parent's state.
		parent.setUser(user);
	}

	@Override
	public void setObject(boolean object) {
		parent.setObject(object);
	}

	@Override
	public void setShape(boolean shape) {
		parent.setShape(shape);
	}

	@Override
	public void setLayers(boolean layers) {
		parent.setLayers(layers);
	}

	@Override
	public void setCacheKey(Long cacheKey) {
		parent.setCacheKey(cacheKey);
	}

	@Override
	public boolean user() {
		return parent.user();
	}

	@Override
	public boolean object() {
		return parent.object();
	}

	@Override
	public boolean shape() {
		return parent.shape();
	}

	@Override
	public boolean layers() {
		return parent.layers();
	}

	@Override
	public Long getCacheKey() {
		return parent.getCacheKey();
	}

	@Override
	public RuleFile getRuleFile(IDerivable derivable) {
		return parent.getRuleFile(derivable);
	}

	@Override
	public boolean isCELib(RuleFile ruleFile) {
		return parent.isCELib(ruleFile);
	}

	@Override
	public String getStartRule(RuleFile ruleFile, IDerivable derivable) {
		return parent.getStartRule(ruleFile, derivable);
	}

	@Override
	public String getRuleBase(IDerivable derivable) {
		return parent.getRuleBase(derivable);
	}

	@Override
	public RuleFileInfo getRuleFileInfo(RuleFile ruleFile) {
		return parent.getRuleFileInfo(ruleFile);
	}

	@Override
	public Collection<ImportedRuleFile> getImports(RuleFile ruleFile) {
		return parent.getImports(ruleFile);
	}

	@Override
	public void fillDerivationAttributes(RuleFile ruleFile, MegaMap mm, IDerivable derivable) {
		// Passes the caller's mm on to the parent, not this context's megaMap field.
		parent.fillDerivationAttributes(ruleFile, mm, derivable);
	}

	@Override
	public String getCGBKey(RuleFile ruleFile) {
		return parent.getCGBKey(ruleFile);
	}

	@Override
	public String getInvalidStartRule(IDerivable derivable) {
		return parent.getInvalidStartRule(derivable);
	}

}
