/*
 * Stand-in for the server's iterator over the results of a RelationshipQuery.
 */
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class RelationshipQueryIterator extends RowIterator {

	RelationshipQueryIterator(List<Map<String, String>> rows, StringList selects) {
		super(rows, selects);
	}

	public RelationshipWithSelect next() {
		return new RelationshipWithSelect(rows.next(), selects);
	}
}
