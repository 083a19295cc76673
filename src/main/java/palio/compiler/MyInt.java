/*
 * A mutable int box that lets a per-thread counter change in place without resetting the
 * ThreadLocal.
 */
package palio.compiler;

class MyInt {
	int value;
	public MyInt(int i) {
		value = i;
	}
}
