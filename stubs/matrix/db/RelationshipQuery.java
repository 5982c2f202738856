/*
 * Stand-in for the server's query of relationships: it goes over the relationships of the type set,
 * in the order of the data file. The programs always pass a null where clause.
 */
package matrix.db;

import matrix.util.StringList;

public class RelationshipQuery {

	private String type;

	public void setRelationshipType(String type) {
		this.type = type;
	}

	public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize, String where, boolean flag) {
		return new RelationshipQueryIterator(context.rows("rel", type), selects);
	}

	public void close(Context context) {
	}
}
