/*
 * Starts the servlet container from the same jar this class runs from. It copies the jar's
 * WEB-INF/lib-winstone/ files into a working directory, which is the notesWebServerDir property or
 * ~/.winstone, and empties its tmp subdirectory. It then loads winstone.Launcher from the first
 * file there whose name starts with "winstone-", using a child class loader, and calls its main
 * with the jar as the war file. Extraction has to finish before findWinstoneJar runs, because the
 * container jar is only found on disk.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class WinstoneMain {
	public static void main(String[] args) throws Exception{
		// With a user.home of /home/u and no property set, this gives /home/u/.winstone.
		String webserverDirStr = System.getProperty("notesWebServerDir", System.getProperty("user.home") + "/.winstone");
		File webserverDir = new File(webserverDirStr);
		if (! webserverDir.exists())
			webserverDir.mkdirs();

		System.out.println("Preparing "+ webserverDirStr + " directory to unpack and run web application.");
		// The code source location is the jar itself, and url.getFile() serves both to open it
		// here and as the --warfile value below.
		URL url = WinstoneMain.class.getProtectionDomain().getCodeSource().getLocation();
		JarFile jarFile = new JarFile(url.getFile());
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			String entryName = entry.getName();
			// Directory entries are skipped, and nested paths are flattened to their base name, so
			// WEB-INF/lib-winstone/a/x.jar is written as x.jar.
			if(entryName.startsWith("WEB-INF/lib-winstone/") && ! entry.isDirectory()) {
				String baseName = new File(entryName).getName();
				File entryFile = new File(webserverDir, baseName);

				// A file left by an earlier run is reused as is and not refreshed from the jar.
				if(! entryFile.exists()) {
					System.out.println("Extracting " + entryName);

					InputStream inStream = jarFile.getInputStream(entry);
					FileOutputStream outStream = new FileOutputStream(entryFile);
					while(inStream.available() > 0) {
						outStream.write(inStream.read());
					}
					inStream.close();
					outStream.close();
				}
				else {
					System.out.println("Already exists: "+ entryFile);
				}
			}
		}
		jarFile.close();

		// A leading "/" in the child name still resolves under webserverDir, giving
		// webserverDir/tmp, which is cleared here and passed below as --webroot.
		File tmpDir = new File(webserverDir, "/tmp");
		if(tmpDir.isDirectory() && tmpDir.exists()) {
			System.out.println("Cleaning up temp directory: " + tmpDir);
			deleteDir(tmpDir);
		}

		File winstoneJar = findWinstoneJar(webserverDir);

		URL[] urls = new URL[]{winstoneJar.toURL()};
		// The parent is this class's own loader, and Launcher is reached by reflection because it
		// is visible only through this child loader.
		URLClassLoader child = new URLClassLoader(urls, WinstoneMain.class.getClassLoader());

		Class winstoneLauncher = Class.forName("winstone.Launcher", true, child);
		Method method = winstoneLauncher.getDeclaredMethod("main", String[].class);

		String war = url.getFile();
		System.out.println("Starting Winstone Servlet Container with " + war);

		List<String> serverArgsList = new ArrayList<String>();
		// Built-in options come first and the command-line arguments follow them.
		serverArgsList.add("--warfile=" + war);
		serverArgsList.add("--ajp13Port=-1");
		serverArgsList.add("--webroot=" + tmpDir.getAbsolutePath());
		serverArgsList.add("--commonLibFolder=" + webserverDirStr);
		serverArgsList.addAll(Arrays.asList(args));
		System.out.println("Server args: " + serverArgsList);
		String[] serverArgs = serverArgsList.toArray(new String[0]);

		// The receiver is null because main is static, and the array is wrapped in Object[] so
		// that it arrives as the single String[] parameter.
		method.invoke(null, new Object[] {serverArgs});
	}

	/**
	 * Deletes depth-first, children before their directory, because a directory that still has
	 * entries cannot be deleted.
	 */
	private static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		for (File file : files) {
			if(file.isDirectory()) {
				deleteDir(file);
			}
			else {
				file.delete();
			}
		}

		dir.delete();
	}

	/**
	 * Returns the first match in listFiles order and throws if no file name starts with
	 * "winstone-".
	 */
	private static File findWinstoneJar(File dir) {
		File[] files = dir.listFiles();
		for (File file : files) {
			if(file.getName().startsWith("winstone-")) {
				return file;
			}
		}

		throw new RuntimeException("Unable to find winstone jar.");
	}
}
