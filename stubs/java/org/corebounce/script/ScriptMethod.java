/* Stand-in for the host application's org.corebounce.script.ScriptMethod: marks a method offered to
 * the host's scripting, with its documentation. */
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {
	String name();

	String description();

	String returnDescription();

	boolean isThreadSave() default false;
}
