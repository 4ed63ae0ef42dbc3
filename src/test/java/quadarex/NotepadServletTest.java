/*
 * Starts one embedded Winstone server for the whole class on a free local port, serving
 * src/main/webapp, and sets the notesDir system property to a temporary directory beforehand. Each
 * test writes notes straight into that directory with note, sends a real HTTP request through
 * request, and checks the returned HTML for exact markup fragments. The directory is emptied
 * before every test, so note counts in assertions cover only that test's files. start must run
 * before any request, and stop shuts the server down after the last test.
 */
package quadarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the notepad through Winstone, with the servlet joined by src/main/webapp/WEB-INF/web.xml.
 */
public class NotepadServletTest {
	/**
	 * Static, so one directory is shared by every test and already exists when start runs.
	 */
	@TempDir
	static Path notesDir;

	private static winstone.Launcher launcher;
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		// Set before the launcher is built, so the value is already in place when the webapp
		// starts.
		System.setProperty("notesDir", notesDir.toString());
		// Port 0 asks the system for any free port. The socket is closed again so that Winstone
		// can bind the same number.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();

		Map<String,String> args = new HashMap<String,String>();
		args.put("webroot", "src/main/webapp");
		args.put("httpPort", String.valueOf(port));
		args.put("httpListenAddress", "127.0.0.1");
		args.put("ajp13Port", "-1");
		launcher = new winstone.Launcher(args);
		// Polls with plain socket connects until the server accepts. It sleeps 100 ms after each
		// failure and rethrows the failure once i exceeds 100, which is about ten seconds of
		// waiting.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			}
			catch (Exception e) {
				if (i > 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stop() {
		launcher.shutdown();
	}

	@BeforeEach
	void emptyNotesDir() {
		// Only deletes entries directly inside the directory, which is all that note ever creates.
		for (File file : notesDir.toFile().listFiles())
			file.delete();
	}

	@Test
	void homeShowsNewEditorSearchFormAndNoteList() throws Exception {
		note("a.md", "alpha");
		note("b.md", "beta");
		String page = request("GET", "/", null);
		assertFreshEditor(page);
		assertTrue(page.contains("name='searchText'"));
		assertTrue(page.contains("<p>2 notes found.</p>"));
		assertTrue(page.contains("<a href=\"?e=a.md\">a.md</a> (<a href=\"?v=a.md\">view</a>)"));
		// Checks that the list is ordered, with a.md linked before b.md.
		assertTrue(page.indexOf("?e=a.md") < page.indexOf("?e=b.md"));
	}

	@Test
	void newGivesBlankEditorAndNoteList() throws Exception {
		note("a.md", "alpha");
		String page = request("POST", "/", "action=New");
		assertFreshEditor(page);
		assertTrue(page.contains("<p>1 notes found.</p>"));
	}

	@Test
	void saveWritesUnderBaseNameAndShowsRenderedNote() throws Exception {
		// The submitted name carries a ../x/ prefix, yet the file lands in the notes directory as
		// saved.md. The form still echoes the name exactly as sent.
		String page = request("POST", "/", "action=Save&notesFileName=" + enc("../x/saved.md") + "&notesMarkdown=" + enc("# Title\nsome *text*"));
		assertEquals("# Title\nsome *text*", new String(Files.readAllBytes(notesDir.resolve("saved.md")), "UTF-8"));
		assertTrue(page.contains("value='../x/saved.md'"));
		assertTrue(page.contains("cols='80'># Title\nsome *text*</textarea>"));
		assertTrue(page.contains("<h1>Title</h1>"));
		assertTrue(page.contains("<em>text</em>"));
		assertTrue(page.contains("?e=saved.md"));
	}

	@Test
	void blankSaveWritesNothing() throws Exception {
		// Text made only of spaces and newlines creates no file, so the list stays at 0.
		String page = request("POST", "/", "action=Save&notesFileName=blank.md&notesMarkdown=" + enc("  \n "));
		assertFalse(Files.exists(notesDir.resolve("blank.md")));
		assertTrue(page.contains("<p>0 notes found.</p>"));
	}

	@Test
	void editShowsNoteTextAndRendering() throws Exception {
		// The apostrophe and the closing textarea tag test escaping. The name must show as &#39;
		// inside the quoted attribute, and < must become &lt; inside the textarea.
		note("it's.md", "## Heading café\nends with </textarea>");
		String page = request("GET", "/?e=" + enc("it's.md"), null);
		assertTrue(page.contains("value='it&#39;s.md'"));
		assertTrue(page.contains("## Heading café\nends with &lt;/textarea>\n</textarea>"));
		assertTrue(page.contains("<h2>Heading café</h2>"));
	}

	@Test
	void viewShowsOnlyRenderedNote() throws Exception {
		note("v.md", "**bold**");
		String page = request("GET", "/?v=v.md", null);
		assertTrue(page.contains("<strong>bold</strong>"));
		assertFalse(page.contains("<form"));
		assertFalse(page.contains("**bold**"));
	}

	@Test
	void searchListsMatchingLinesAndKeepsQuery() throws Exception {
		note("one.md", "apple pie\nbanana\napple <b>crème</b>");
		note("two.md", "cherry");
		note("three.md", "green apple");
		String page = request("POST", "/", "action=Search&searchText=apple");
		assertTrue(page.contains("name='searchText' size='30' value='apple'"));
		assertTrue(page.contains("<p>2 notes found.</p>"));
		// Only the matching lines of one.md appear in the pre block, with markup escaped, so the
		// banana line and two.md are absent.
		assertTrue(page.contains("<a href=\"?e=one.md\">one.md</a> (<a href=\"?v=one.md\">view</a>)</li>\n<pre>\napple pie\napple &lt;b>crème&lt;/b>\n</pre>"));
		assertTrue(page.contains("?e=three.md"));
		assertFalse(page.contains("banana"));
		assertFalse(page.contains("two.md"));
		assertTrue(request("POST", "/", "action=Search&searchText=" + enc("it's")).contains("value='it&#39;s'"));
	}

	private static void assertFreshEditor(String page) {
		// A fresh editor proposes a name of eight digits, a dash, six digits and .md.
		Matcher name = Pattern.compile("name='notesFileName' value='(\\d{8}-\\d{6}\\.md)'").matcher(page);
		assertTrue(name.find(), page);
		assertTrue(page.contains("cols='80'></textarea>"));
	}

	private static void note(String name, String text) throws Exception {
		Files.write(notesDir.resolve(name), text.getBytes("UTF-8"));
	}

	private static String enc(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String request(String method, String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setRequestMethod(method);
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		// Checked before reading, because getInputStream throws on error status codes.
		assertEquals(200, conn.getResponseCode());
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		in.close();
		// ISO-8859-1 turns each response byte into exactly one char. Non-ASCII text in assertions,
		// such as café, therefore matches only when the page bytes decode that way.
		return bytes.toString("ISO-8859-1");
	}
}
