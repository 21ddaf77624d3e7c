/* Stand-in for the host application's org.corebounce.lib3d2.units.C3DShadowMappingEffectUnit: the
shadow-map effect pass (type only). */
package org.corebounce.lib3d2.units;

public class C3DShadowMappingEffectUnit {
}
