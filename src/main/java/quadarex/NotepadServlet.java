/*
 * Serves a one-page notepad whose notes are Markdown files in a notes directory, the notesDir
 * property or ~/notes. GET is routed into doPost. A POST with action New, Save or Search resets
 * the editor, writes a note or scans all notes. A GET opens a note for editing (e), shows it
 * rendered on its own (v), or starts a blank note. Each branch fills a PageData, which doPost
 * completes with the preview HTML and context path before renderOutput writes the editor, the
 * preview, the search box and either the search hits or the note list. Request file names are cut
 * to their last path segment before any file access.
 */
package quadarex;

import com.petebevin.markdown.MarkdownProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A web notepad for taking notes
 */
public class NotepadServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Appended to getCurrentDate() to give default names in the form yyyyMMdd-HHmmss.md.
	 */
	private static final String NOTES_EXT = ".md";

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Both verbs share one handler, and doPost tells them apart with getMethod.
		doPost(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		PageData pageData = new PageData();

		if (req.getMethod().equals("POST")) {
			// Every POST must carry an action parameter, and the two forms in renderOutput supply
			// one through their submit buttons.
			if (req.getParameter("action").equals("New")) {
				pageData.setNotesMarkdown("");
				pageData.setNotesFileName(getCurrentDate() + NOTES_EXT);
				pageData.setNotesFileNames(getNotesFileNames());
			}
			else if (req.getParameter("action").equals("Save")) {
				// save note
				String notesFileName = req.getParameter("notesFileName");
				String notesMarkdown = req.getParameter("notesMarkdown");

				// Blank or whitespace-only text is not written, so an existing file stays
				// untouched, although the submitted values are still echoed back.
				if(! notesMarkdown.trim().equals("")) {
					// getName() keeps only the last segment, so "../x/a.md" becomes a.md inside
					// the notes directory.
					File file = new File(getNotesDir(), new File(notesFileName).getName());
					FileOutputStream fileOutStream = new FileOutputStream(file);
					// The file is overwritten in UTF-8, the same charset readFile and Search use
					// to read it.
					OutputStreamWriter writer = new OutputStreamWriter(fileOutStream, "UTF-8");
					try {
						writer.write(notesMarkdown);
					}
					finally {
						writer.close();
					}
				}

				pageData.setNotesMarkdown(notesMarkdown);
				pageData.setNotesFileName(notesFileName);
				pageData.setNotesFileNames(getNotesFileNames());
			}
			else if (req.getParameter("action").equals("Search")) {
				String searchText = req.getParameter("searchText");

				// The TreeMap keeps file names sorted, and only files with at least one matching
				// line get an entry, with their lines in file order.
				Map<String,List<String>> searchResults = new TreeMap<String,List<String>>();
				for (File file: getNotesDir().listFiles()) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
					try {
						String line = null;
						while ((line = reader.readLine()) != null) {
							// This is a case-sensitive substring test, so an empty searchText
							// matches every line.
							if (line.indexOf(searchText) >= 0) {
								List<String> lines = searchResults.get(file.getName());
								if (lines == null) {
									lines = new ArrayList<String>();
									searchResults.put(file.getName(), lines);
								}
								lines.add(line);
							}
						}
					}
					finally {
						reader.close();
					}
				}

				// notesFileNames is left unset here, which works because a non-null searchResults
				// makes renderOutput show hits instead of the list.
				pageData.setNotesMarkdown("");
				pageData.setNotesFileName(getCurrentDate() + NOTES_EXT);
				pageData.setSearchText(searchText);
				pageData.setSearchResults(searchResults);
			}
		}
		else {
			// e is checked before v, so a request carrying both opens the editor.
			if (req.getParameter("e") != null) {
				String fileName = req.getParameter("e");
				File file = new File(getNotesDir(), new File(fileName).getName());
				String text = readFile(file);

				pageData.setNotesMarkdown(text);
				// The name is stored as given, and Save applies the same last-segment cut when it
				// writes.
				pageData.setNotesFileName(fileName);
			}
			else if (req.getParameter("v") != null) {
				String fileName = req.getParameter("v");
				File file = new File(getNotesDir(), new File(fileName).getName());
				String text = readFile(file);

				// v writes a bare rendered page and returns before the shared rendering, so no
				// form or list appears.
				PrintWriter out = resp.getWriter();
				out.println("<html>                                     ");
				out.println("    <head><title>Web NotePad</title></head>");
				out.println("	<body>                                  ");
				out.println(new MarkdownProcessor().markdown(text));
				out.println("	</body>                                 ");
				out.println("</html>                                    ");
				out.flush();

				return;
			}
			else {
				pageData.setNotesMarkdown("");
				pageData.setNotesFileName(getCurrentDate() + NOTES_EXT);
			}

			// The list must be set on every GET path that reaches here, because renderOutput calls
			// names.size() when searchResults is null.
			pageData.setNotesFileNames(getNotesFileNames());
		}

		// The preview comes from whatever Markdown the branch set, which is empty for New and
		// Search.
		pageData.setNotesHtml(new MarkdownProcessor().markdown(pageData.getNotesMarkdown()));
		pageData.setContextPath(req.getContextPath());
		renderOutput(req, resp, pageData);
	}

	/**
	 * utility method - read file contents into string return one String
	 */
	private String readFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		StringBuilder lines = new StringBuilder();
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators and each line gets "\n" back, so "a\r\nb" comes
				// out as "a\nb\n".
				lines.append(line).append("\n");
			}
		}
		finally {
			reader.close();
		}
		return lines.toString();
	}

	/**
	 * utility method - escapes text put into the page's elements and attributes; '&' stays, as the form sends characters
	 * beyond ISO-8859-1, the page's charset, as &#...; references that the page must show as those characters again
	 */
	private String escapeHtml(String text) {
		// For example, <b x='1'> becomes &lt;b x=&#39;1&#39;>; replacing '<' is enough to stop
		// tags from opening, so '>' is left alone.
		return text.replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * utility method - writes the whole page: editor form, rendered preview, search form and note list
	 */
	private void renderOutput(HttpServletRequest req, HttpServletResponse resp, PageData pageData) throws IOException {
		PrintWriter out = resp.getWriter();
		out.println("<html>                                                                                                                      ");
		out.println("    <head><title>Web NotePad</title></head>                                                                                 ");
		out.println("	<body>                                                                                                                   ");
		out.println("		<table>                                                                                                              ");
		out.println("			<tr><td valign='top'>                                                                                            ");
		out.println("				<h1><a href='" + pageData.getContextPath() + "'>Web NotePad</a> (with Markdown Syntax)</h1>                  ");
		// doPost never sets a message, so this prints PageData's default empty string.
		out.println("				<pre>" + pageData.getNotesMessage() + "</pre>                                                                ");
		out.println("				<form method='post'>                                                                                         ");
		out.println("					<input type='submit' name='action' value='New'/>                                                         ");
		out.println("					<input type='submit' name='action' value='Save'/>                                                        ");
		out.println("					Filename: <input type='text' name='notesFileName' value='" + escapeHtml(pageData.getNotesFileName()) + "' size='40'/>");
		out.println("					<br/>                                                                                                    ");
		out.println("					<textarea name='notesMarkdown' rows='25' cols='80'>" + escapeHtml(pageData.getNotesMarkdown()) + "</textarea>        ");
		out.println("				</form>                                                                                                      ");
		out.println("			</td>                                                                                                            ");
		out.println("			<td valign='top'>                                                                                                ");
		// The Markdown output is inserted unescaped so that it renders as HTML.
		out.println("				" + pageData.getNotesHtml() + "                                                                              ");
		out.println("			</td></tr>                                                                                                       ");
		out.println("		</table>                                                                                                             ");
		out.println("		<hr/>                                                                                                                ");
		out.println("		<form method='post'>                                                                                                 ");
		out.println("			<input type='text' name='searchText' size='30' value='" + escapeHtml(pageData.getSearchText()) + "'/>                        ");
		out.println("			<input type='submit' name='action' value='Search'/>                                                              ");
		out.println("		</form>                                                                                                              ");

		// Only the Search branch sets searchResults, so its nullness decides between the hit list
		// and the note list.
		if (pageData.getSearchResults() != null) {
			Map<String,List<String>> map = pageData.getSearchResults();

			out.println("<p>" + map.size() + " notes found." + "</p>");
			out.println("<ul>");
			for (Map.Entry<String,List<String>> entry: pageData.getSearchResults().entrySet()) {
				String name = escapeHtml(entry.getKey());
				List<String> lines = entry.getValue();
				// Each hit gives edit and view links by name, followed by its matching lines,
				// escaped, in a pre block.
				out.println("<li>" + "<a href=\"?e=" + name + "\">" + name + "</a>" + " (" + "<a href=\"?v=" + name + "\">view</a>)" + "</li>");
				out.println("<pre>");
				for (String line: lines) {
					out.println(escapeHtml(line));
				}
				out.println("</pre>");
				out.println("</li>");
			}
			out.println("</ul>");
		}
		else {
			List<String> names = pageData.getNotesFileNames();

			out.println("<p>" + names.size() + " notes found." + "</p>");
			out.println("<ul>");
			for (String name: names) {
				name = escapeHtml(name);
				out.println("<li>" + "<a href=\"?e=" + name + "\">" + name + "</a>" + " (" + "<a href=\"?v=" + name + "\">view</a>)" + "</li>");
			}
			out.println("</ul>");
		}

		out.println("	</body>                                                                                                                   ");
		out.println("</html>                                                                                                                      ");
		out.flush();
	}

	private File getNotesDir() {
		// The property is read on every call, and the directory is created when missing.
		String notesDirName = System.getProperty("notesDir", System.getProperty("user.home") + "/notes");
		File notesDir = new File(notesDirName);
		if (! notesDir.exists())
			notesDir.mkdirs();

		return notesDir;
	}

	private List<String> getNotesFileNames() {
		// list() returns every entry, subdirectories included, and sorting the fixed-size list
		// from Arrays.asList in place is allowed.
		List<String> result = Arrays.asList(getNotesDir().list());
		Collections.sort(result);
		return result;
	}

	public String getCurrentDate() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; at
		// 14:05:09 the suffix is -140509.
		return new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
	}
}
