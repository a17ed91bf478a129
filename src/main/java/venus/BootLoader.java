/*
 * Builds a class loader over every file under lib plus the bin and classes directories, then scans
 * jar entries and class files for a class marked with _BootStrap, instantiates it and calls hello.
 * The matched class sits in a static field shared by the scan methods, and setDir stops its walk
 * once that field is set. main also starts a thread that listens on a loopback port given as the
 * first argument and calls bye on the instance once a connection meets the optional keyword.
 */
package venus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class BootLoader {

	private static Class<? extends BootStrap> bootstrap;
	/**
	 * Working directory with a trailing separator; setDir strips it plus "bin" or "classes" to
	 * turn a file path into a class name.
	 */
	private static String absPath = new File("").getAbsolutePath() + File.separator;

	/**
	 * Walks the tree depth-first and adds each regular file as a URL, so jars and loose files in
	 * lib all reach the class loader.
	 */
	private final static void load(String path, List<URL> urls) throws Exception {
		File[] files = new File(path).listFiles();
		for (File file : files)
			if (file.isDirectory())
				load(file.getAbsolutePath(), urls);
			else
				urls.add(file.toURI().toURL());
	}

	/**
	 * Each class entry is loaded through lib_cl; entries that fail to load or link are skipped by
	 * the empty catch.
	 */
	private final static void setJar(String path, URLClassLoader lib_cl) throws Exception {
		try (JarFile jar = new JarFile(path);) {
			Enumeration<JarEntry> classes = jar.entries();
			while (classes.hasMoreElements()) {
				JarEntry classFile = classes.nextElement();
				if (classFile.getName().endsWith(".class")) {
					// jar entry names always use '/' as separator
					String cName = classFile.getName().replace(".class", "").replace('/', '.');
					try {
						Class<? extends BootStrap> candidate = (Class<? extends BootStrap>) lib_cl.loadClass(cName);
						if (candidate.isAnnotationPresent(_BootStrap.class)) {
							bootstrap = candidate;
							return;
						}
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	private final static void setDir(String path, URLClassLoader lib_cl) throws Exception {
		File[] files = new File(path).listFiles();
		// null for a plain file, such as a non-jar file from lib
		if (null == files)
			return;
		for (File file : files) {
			// Also ends the loop after a nested call has found a match.
			if (null != bootstrap)
				break;
			if (file.isDirectory())
				setDir(file.getAbsolutePath(), lib_cl);
			else if (file.getName().endsWith(".class")) {
				// With absPath "/w/", "/w/bin/a/B.class" becomes "a.B".
				String cName = file.getAbsolutePath().replace(absPath + "bin" + File.separator, "")
						.replace(absPath + "classes" + File.separator, "").replace(".class", "")
						.replace(File.separator.charAt(0), '.');
				try {
					Class<? extends BootStrap> candidate = (Class<? extends BootStrap>) lib_cl.loadClass(cName);
					if (candidate.isAnnotationPresent(_BootStrap.class)) {
						bootstrap = candidate;
						return;
					}
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Same discovery as main, without the shutdown listener.
	 */
	public static void bootstrap() throws Exception {
		List<URL> urls = new ArrayList<>();
		if (new File("lib").exists())
			load("lib", urls);
		if (new File("bin").exists())
			urls.add(new File("bin").toURI().toURL());
		if (new File("classes").exists())
			urls.add(new File("classes").toURI().toURL());
		URLClassLoader cl = new URLClassLoader(urls.toArray(new URL[urls.size()]),
				Thread.currentThread().getContextClassLoader());
		// URLs are scanned in the order they were added: lib first, then bin, then classes.
		for (URL url : urls)
			if (url.getFile().endsWith(".jar"))
				setJar(new File(url.toURI()).getPath(), cl);
			else
				setDir(new File(url.toURI()).getPath(), cl);
		if (null == bootstrap)
			throw new Exception("BootStrap not found");
		bt = bootstrap.newInstance();
		bt.hello();
	}

	/**
	 * Kept static so the shutdown thread can call bye on the instance created at startup.
	 */
	private static BootStrap bt;

	public static void main(String[] args) {
		try {
			if (1 > args.length)
				throw new Exception("parameter not found");
			List<URL> urls = new ArrayList<>();
			if (new File("lib").exists())
				load("lib", urls);
			if (new File("bin").exists())
				urls.add(new File("bin").toURI().toURL());
			if (new File("classes").exists())
				urls.add(new File("classes").toURI().toURL());
			URLClassLoader cl = new URLClassLoader(urls.toArray(new URL[urls.size()]),
					Thread.currentThread().getContextClassLoader());
			for (URL url : urls)
				if (url.getFile().endsWith(".jar"))
					setJar(new File(url.toURI()).getPath(), cl);
				else
					setDir(new File(url.toURI()).getPath(), cl);
			if (null == bootstrap)
				throw new Exception("BootStrap not found");
			bt = bootstrap.newInstance();
			bt.hello();
		} catch (Exception e) {
        	e.printStackTrace();
			return;
		}

        final int Close_Port = Integer.parseInt(args[0]);
        // A keyword is used only with exactly two arguments; otherwise any connection ends the
        // loop.
        final String Close_Keyword = 2 == args.length ? args[1] : null;
		new Thread() {
			@Override
			public void run() {
				try {
			        while (true) {
			        	// A fresh listener bound only to loopback is opened on each pass after a
			        	// mismatch.
			        	try (ServerSocket so = new ServerSocket(Close_Port, 50, InetAddress.getLoopbackAddress());) {
							try (BufferedReader _in = new BufferedReader(new InputStreamReader(so.accept().getInputStream()));) {
								// Only the first line of the connection is compared.
								if (null == Close_Keyword || Close_Keyword.equals(_in.readLine()))
									break;
								so.close();
							} catch (Exception e) {
				        		e.printStackTrace();
								if (null != so)
									so.close();
							}
			        	}
			        }
				} catch (Exception e) {
	        		e.printStackTrace();
				}
				// Reached after a matching connection, or after the outer catch, such as when the
				// port cannot be bound.
				bt.bye();
			}
		}.start();
	}
}
