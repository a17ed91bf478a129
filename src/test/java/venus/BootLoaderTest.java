/*
 * Tests the launcher by compiling a small BootStrap class into a temporary application folder and
 * running venus.BootLoader, or a class that calls bootstrap, in a child java process with that
 * folder as working directory. The child's merged output goes to a file that the helpers read,
 * poll or wait on. Cases then talk to the launcher's loopback port and check for the hello() and
 * bye() lines. Every child is recorded and force-killed after each case.
 */
package venus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BootLoader reads its folders from the working directory and keeps what it found in statics, so
 * each case runs it in a child java process inside an application folder made here.
 */
public class BootLoaderTest {

	/**
	 * Absolute path, because the child runs in another directory; it is both the compiler's
	 * classpath and the launcher's.
	 */
	private static final String CLASSES = new File("target/classes").getAbsolutePath();
	/**
	 * The printed hello() and bye() lines are what the cases look for in the output.
	 */
	private static final String APP = "package a;\n@venus._BootStrap public class App implements venus.BootStrap {\n"
			+ "public void hello() { System.out.println(\"hello()\"); }\n"
			+ "public void bye() { System.out.println(\"bye()\"); } }\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Every started child, so kill can stop those that a failed assertion left running.
	 */
	private List<Process> processes = new ArrayList<>();
	/**
	 * Output file of the latest start only; output, await and finish read it, so call them after
	 * start.
	 */
	private File out;
	/** The application folder, the working directory of the launcher. */
	private File app;

	@Before
	public void folder() {
		// Some cases replace this with a folder whose name has a space; they must do it before
		// compile, which writes under app.
		app = tmp.getRoot();
	}

	@After
	public void kill() {
		for (Process p : processes)
			p.destroyForcibly();
	}

	/** Compiles one public class into dir of the application folder. */
	private void compile(String dir, String name, String source) throws Exception {
		// A fresh source folder keeps the .java file out of the application folder, so only the
		// class file lands under dir.
		File src = new File(tmp.newFolder(), name + ".java");
		Files.write(src.toPath(), source.getBytes("UTF-8"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", CLASSES, "-d",
				new File(app, dir).getPath(), src.getPath()));
	}

	/** Runs main in the application folder, its output going to out. */
	private Process start(String main, String classpath, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath, main));
		command.addAll(Arrays.asList(args));
		// A new file per start keeps an earlier child's output out of later checks.
		out = tmp.newFile();
		Process p = new ProcessBuilder(command).directory(app).redirectErrorStream(true)
				.redirectOutput(out).start();
		processes.add(p);
		return p;
	}

	private String output() throws Exception {
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	private String finish(Process p) throws Exception {
		// Fails after 20 seconds; the child is then left for kill.
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		return output();
	}

	private boolean await(String text) throws Exception {
		// Rereads the whole file every 50 ms for up to 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (output().contains(text))
				return true;
		return false;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return so the launcher can
		// bind it.
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());) {
			return s.getLocalPort();
		}
	}

	/** Connects once the port is bound, sends line unless null and waits until the launcher closes. */
	private static void send(int port, String line) throws Exception {
		// The launcher may not be listening yet, so a refused connection is retried every 50 ms,
		// about 200 times.
		for (int tries = 0;; tries++)
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port);) {
				s.setSoTimeout(10000);
				if (null != line)
					s.getOutputStream().write((line + "\n").getBytes("UTF-8"));
				s.shutdownOutput();
				// The timeout makes this read fail rather than hang; -1 means the launcher closed
				// the connection.
				assertEquals(-1, s.getInputStream().read());
				return;
			} catch (ConnectException e) {
				if (200 < tries)
					throw e;
				Thread.sleep(50);
			}
	}

	@Test
	public void startsFromBinAndStopsOnKeyword() throws Exception {
		app = new File(tmp.getRoot(), "my app");
		compile("bin", "App", APP);
		int port = freePort();
		Process p = start("venus.BootLoader", CLASSES, "" + port, "STOP");
		assertTrue(await("hello()"));
		send(port, "WRONG");
		// A wrong keyword must leave the launcher running for 500 ms without bye().
		assertFalse(p.waitFor(500, TimeUnit.MILLISECONDS));
		assertFalse(output().contains("bye()"));
		send(port, "STOP");
		assertTrue(finish(p).contains("bye()"));
	}

	@Test
	public void startsFromJarInLibAndStopsOnAnyConnection() throws Exception {
		compile("build", "App", APP);
		File lib = new File(app, "lib/nested dir");
		lib.mkdirs();
		// A nested folder and a non-jar file check that the jar is still found and the other file
		// does not stop the start.
		Files.write(new File(app, "lib/notes.txt").toPath(), "not a jar".getBytes("UTF-8"));
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "app.jar")));) {
			jar.putNextEntry(new JarEntry("a/App.class"));
			jar.write(Files.readAllBytes(new File(app, "build/a/App.class").toPath()));
		}
		int port = freePort();
		Process p = start("venus.BootLoader", CLASSES, "" + port);
		assertTrue(await("hello()"));
		send(port, null);
		assertTrue(finish(p).contains("bye()"));
	}

	@Test
	public void bootstrapStartsFromClasses() throws Exception {
		app = new File(tmp.getRoot(), "my app");
		compile("classes", "App", APP);
		compile("embed", "Embed",
				"public class Embed { public static void main(String[] a) throws Exception { venus.BootLoader.bootstrap(); } }");
		assertTrue(finish(start("Embed", CLASSES + File.pathSeparator + new File(app, "embed"))).contains("hello()"));
	}

	@Test
	public void reportsMistakes() throws Exception {
		compile("bin", "Plain", APP.replace("@venus._BootStrap ", "").replace("App", "Plain"));
		// Without the annotation, the launcher reports that no BootStrap was found.
		assertTrue(finish(start("venus.BootLoader", CLASSES, "" + freePort())).contains("BootStrap not found"));
		compile("bin", "App", APP);
		// Without a port argument, the launcher reports this and does not start the application.
		String none = finish(start("venus.BootLoader", CLASSES));
		assertTrue(none.contains("parameter not found"));
		assertFalse(none.contains("hello()"));
		// With the port held here, the launcher still runs hello() and then bye().
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());) {
			String bound = finish(start("venus.BootLoader", CLASSES, "" + taken.getLocalPort()));
			assertTrue(bound, bound.matches("(?s).*hello\\(\\).*bye\\(\\).*"));
		}
	}
}
