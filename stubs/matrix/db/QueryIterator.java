/*
 * Stand-in for the server's iterator over the results of a Query.
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class QueryIterator {

	private final Iterator<Map<String, String>> rows;
	private final StringList selects;

	QueryIterator(List<Map<String, String>> rows, StringList selects) {
		this.rows = rows.iterator();
		this.selects = selects;
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public BusinessObjectWithSelect next() {
		return new BusinessObjectWithSelect(rows.next(), selects);
	}

	public void close() {
	}
}
