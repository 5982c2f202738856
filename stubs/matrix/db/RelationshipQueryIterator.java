/*
 * Stand-in for the server's iterator over the results of a RelationshipQuery.
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class RelationshipQueryIterator {

	private final Iterator<Map<String, String>> rows;
	private final StringList selects;

	RelationshipQueryIterator(List<Map<String, String>> rows, StringList selects) {
		this.rows = rows.iterator();
		this.selects = selects;
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public RelationshipWithSelect next() {
		return new RelationshipWithSelect(rows.next(), selects);
	}

	public void close() {
	}
}
