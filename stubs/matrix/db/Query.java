/*
 * Stand-in for the server's query of business objects: it goes over the objects of the type set,
 * in the order of the data file. The programs always pass a null where clause.
 */
package matrix.db;

import matrix.util.StringList;

public class Query {

	private String type;

	public void setBusinessObjectType(String type) {
		this.type = type;
	}

	public QueryIterator getIterator(Context context, StringList selects, short pageSize, String where, boolean flag) {
		return new QueryIterator(context.rows("bus", type), selects);
	}

	public void close(Context context) {
	}
}
