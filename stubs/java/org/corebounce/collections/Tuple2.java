/* Stand-in for the host application's org.corebounce.collections.Tuple2: a pair of values. */
package org.corebounce.collections;

public class Tuple2<A, B> {
	public final A a;
	public final B b;

	public Tuple2(final A a, final B b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
