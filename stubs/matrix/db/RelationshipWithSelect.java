/*
 * Stand-in for the server's relationship read with its selectables.
 */
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

public class RelationshipWithSelect {

	private final Map<String, String> row;
	private final StringList selects;

	RelationshipWithSelect(Map<String, String> row, StringList selects) {
		this.row = row;
		this.selects = selects;
	}

	/** The value of a selectable that the query selected, or "" when the relationship has none. */
	public String getSelectData(String select) {
		return selects.contains(select) ? row.getOrDefault(select, "") : "";
	}
}
