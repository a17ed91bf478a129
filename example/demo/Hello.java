// The README's example of an application that the launcher starts.
package demo;

import venus.BootStrap;
import venus._BootStrap;

@_BootStrap
public class Hello implements BootStrap {
	public void hello() {
		System.out.println("Hello: started");
	}

	public void bye() {
		System.out.println("Hello: stopped");
	}
}
