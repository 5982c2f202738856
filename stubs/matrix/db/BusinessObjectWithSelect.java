/*
 * Stand-in for the server's business object read with its selectables.
 */
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect {

	private final Map<String, String> row;
	private final StringList selects;

	BusinessObjectWithSelect(Map<String, String> row, StringList selects) {
		this.row = row;
		this.selects = selects;
	}

	/** The value of a selectable that the query selected, or "" when the object has none. */
	public String getSelectData(String select) {
		return selects.contains(select) ? row.getOrDefault(select, "") : "";
	}
}
