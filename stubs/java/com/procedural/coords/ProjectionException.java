/* Stand-in for the host application's com.procedural.coords.ProjectionException: a coordinate system
could not be built or used. */
package com.procedural.coords;

public class ProjectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProjectionException(String message) {
		super(message);
	}
}
