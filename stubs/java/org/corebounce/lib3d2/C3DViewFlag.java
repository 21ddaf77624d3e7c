/* Stand-in for the host application's org.corebounce.lib3d2.C3DViewFlag: one checkable view-flag action
per context and id, unchecked until someone checks it. */
package org.corebounce.lib3d2;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class C3DViewFlag {

	private static final Map<C3DContext, Map<String, IAction>> ACTIONS = new WeakHashMap<>();

	public static synchronized IAction getViewFlagAction(C3DContext context, String id) {
		return ACTIONS.computeIfAbsent(context, c -> new HashMap<>())
				.computeIfAbsent(id, i -> new Action(i, IAction.AS_CHECK_BOX) {
				});
	}
}
