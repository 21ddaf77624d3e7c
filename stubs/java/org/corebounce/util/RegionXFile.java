/* Stand-in for the host application's org.corebounce.util.RegionXFile: only the type is used by the
 * plug-in. */
package org.corebounce.util;

public class RegionXFile {
}
