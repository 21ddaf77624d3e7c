/* Stand-in for the host application's org.corebounce.util.IEnvironmentVarListener: a source and
 * sink of environment values for the keys it knows. */
package org.corebounce.util;

public interface IEnvironmentVarListener {
	String[] knownKeys();

	boolean isKnownKey(String key);

	boolean hasBooleanEnv(String key);

	boolean hasLongEnv(String key);

	boolean hasDoubleEnv(String key);

	boolean hasStringEnv(String key);

	boolean getBooleanEnv(String key);

	long getLongEnv(String key);

	double getDoubleEnv(String key);

	String getStringEnv(String key);

	void setBooleanEnv(String key, boolean v);

	void setLongEnv(String key, long v);

	void setDoubleEnv(String key, double v);

	void setStringEnv(String key, String v);
}
