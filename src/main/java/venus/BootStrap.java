/*
 * Lifecycle contract: BootLoader calls hello at startup, bye on shutdown.
 */
package venus;

public interface BootStrap {
	public void hello() throws Exception;

	public void bye();
}
