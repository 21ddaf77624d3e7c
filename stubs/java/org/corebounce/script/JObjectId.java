/* Stand-in for the host application's org.corebounce.script.JObjectId: the text id of a scene
 * object (UUID plus sub-object id). */
package org.corebounce.script;

import java.util.UUID;

public final class JObjectId {
	private JObjectId() {
	}

	/** "uuid:subObjId", e.g. "123e4567-e89b-12d3-a456-426614174000:2". */
	public static String toString(final UUID uuid, final int subObjId) {
		return uuid + ":" + subObjId;
	}
}
