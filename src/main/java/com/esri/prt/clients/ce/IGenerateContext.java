/*
 * Supplies a generate run with its coordinate system, derivables, MegaMap, rule-file data,
 * imports, rule base and start rule per derivable, and neighbor searches. User, object, shape and
 * layers flags and a cache key are stored through setters and read back through matching getters.
 */
package com.esri.prt.clients.ce;

import com.procedural.coords.CoordSys;

import java.util.Collection;
import java.util.Set;

import org.corebounce.lib3d2.IC3DObjectSetProvider;

public interface IGenerateContext {

	public CoordSys getCoordSys();

	/**
	 * The string overload and the RuleFile overload further down differ only in argument type.
	 */
	public RuleFileInfo getRuleFileInfo(String ruleFile);

	public Collection<IDerivable> findDerivablesWithRule(IC3DObjectSetProvider model);

	public Collection<IDerivable> findDerivablesWithRuleInXZNeighborhood(IDerivable cur, float neighbourhoodDistance, Set<IDerivable> result);

	public float getNeighborhoodDistance(boolean object, boolean user);

	public IDerivable[] getDerivables();

	public MegaMap getMM();

	public int getNumDerivables();

	public void setUser(boolean user);

	public void setObject(boolean object);

	public void setShape(boolean shape);

	public void setLayers(boolean layers);

	/**
	 * Long is boxed, so the cache key can be null as well as any long value.
	 */
	public void setCacheKey(Long cacheKey);

	public boolean user();

	public Long getCacheKey();

	public boolean object();

	public boolean shape();

	public boolean layers();

	public boolean isCELib(RuleFile aImportRoot);

	public String getRuleBase(IDerivable derivable);

	public RuleFile getRuleFile(IDerivable derivable);

	public String getStartRule(RuleFile ruleFile, IDerivable derivable);

	public RuleFileInfo getRuleFileInfo(RuleFile ruleFile);

	public Collection<ImportedRuleFile> getImports(RuleFile ruleFile);

	public void fillDerivationAttributes(RuleFile ruleFile, MegaMap mm, IDerivable derivable);

	public String getCGBKey(RuleFile ruleFile);

	public String getInvalidStartRule(IDerivable derivable);

}
