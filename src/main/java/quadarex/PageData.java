/*
 * Holds the per-request state that doPost fills and renderOutput reads, and a new instance is made
 * for each request. The strings that renderOutput prints or escapes default to "" so they print
 * blank when a branch leaves them unset. The fields without defaults must be set before rendering:
 * the context path always, and the file list whenever no search ran.
 */
package quadarex;

import java.util.List;
import java.util.Map;

public class PageData {
	private String contextPath;
	private String notesFileName;
	private String notesMarkdown = "";
	private String notesHtml = "";
	private String notesMessage = "";
	/**
	 * This must be non-null whenever searchResults is null, because renderOutput then reads its
	 * size.
	 */
	private List<String> notesFileNames;
	private String searchText = "";
	/**
	 * Null means no search ran, while a non-null map, even an empty one, selects the results view
	 * ("0 notes found.").
	 */
	private Map<String,List<String>> searchResults;
	/**
	 * The servlet neither sets nor reads this field, so it stays null.
	 */
	private String searchMessage;

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getNotesMessage() {
		return notesMessage;
	}

	public void setNotesMessage(String notesMessage) {
		this.notesMessage = notesMessage;
	}

	public String getSearchMessage() {
		return searchMessage;
	}

	public void setSearchMessage(String searchMessage) {
		this.searchMessage = searchMessage;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getSearchText() {
		return searchText;
	}

	public String getNotesFileName() {
		return notesFileName;
	}

	public void setNotesFileName(String notesFileName) {
		this.notesFileName = notesFileName;
	}

	public String getNotesMarkdown() {
		return notesMarkdown;
	}

	public void setNotesMarkdown(String notesMarkdown) {
		this.notesMarkdown = notesMarkdown;
	}

	public String getNotesHtml() {
		return notesHtml;
	}

	public void setNotesHtml(String notesHtml) {
		this.notesHtml = notesHtml;
	}

	public List<String> getNotesFileNames() {
		return notesFileNames;
	}

	public void setNotesFileNames(List<String> notesFileNames) {
		this.notesFileNames = notesFileNames;
	}

	public Map<String,List<String>> getSearchResults() {
		return searchResults;
	}

	public void setSearchResults(Map<String,List<String>> searchResults) {
		this.searchResults = searchResults;
	}
}
