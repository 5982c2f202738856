/*
 * Part of the stand-ins for the server's query iterators: it goes over the rows that a query found.
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

abstract class RowIterator {

	final Iterator<Map<String, String>> rows;
	final StringList selects;

	RowIterator(List<Map<String, String>> rows, StringList selects) {
		this.rows = rows.iterator();
		this.selects = selects;
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public void close() {
	}
}
