/*
 * Stand-in for the server's business object read with its selectables.
 */
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends SelectedRow {

	BusinessObjectWithSelect(Map<String, String> row, StringList selects) {
		super(row, selects);
	}
}
