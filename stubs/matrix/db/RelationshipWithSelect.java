/*
 * Stand-in for the server's relationship read with its selectables.
 */
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

public class RelationshipWithSelect extends SelectedRow {

	RelationshipWithSelect(Map<String, String> row, StringList selects) {
		super(row, selects);
	}
}
