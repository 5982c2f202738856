/*
 * Stand-in for the server's iterator over the results of a Query.
 */
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class QueryIterator extends RowIterator {

	QueryIterator(List<Map<String, String>> rows, StringList selects) {
		super(rows, selects);
	}

	public BusinessObjectWithSelect next() {
		return new BusinessObjectWithSelect(rows.next(), selects);
	}
}
