/*
 * Part of the stand-ins for the server's query results: an object or relationship of the data file,
 * read with the selectables that its query selected.
 */
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

class SelectedRow {

	private final Map<String, String> row;
	private final StringList selects;

	SelectedRow(Map<String, String> row, StringList selects) {
		this.row = row;
		this.selects = selects;
	}

	/** The value of a selectable that the query selected, or "" when the row has none. */
	public String getSelectData(String select) {
		return selects.contains(select) ? row.getOrDefault(select, "") : "";
	}
}
