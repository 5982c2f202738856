/*
 * Stand-in for the server's session. It opens on a data file that stands for the database: one
 * object a line, "bus|<type>|<selectable>=<value>|..." for a business object or
 * "rel|<type>|<selectable>=<value>|..." for a relationship, each with its physicalid. Blank lines
 * and lines starting with '#' are skipped. The session runs as the JVM's user and holds whether a
 * transaction is active.
 */
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Context {

	private final Map<String, List<Map<String, String>>> rowsByKind = Map.of("bus", new ArrayList<>(), "rel", new ArrayList<>());
	private final Map<String, String> typesById = new HashMap<>();
	private String user = System.getProperty("user.name");
	private boolean transactionActive;

	public Context(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\\|");
			List<Map<String, String>> rows = rowsByKind.get(fields[0]);
			if (rows == null || fields.length < 2) {
				throw new IOException("Not a bus or rel line in " + dataFile + ": " + line);
			}
			// "type" is a selectable like any other, so it is kept with the values
			Map<String, String> row = new HashMap<>();
			row.put("type", fields[1]);
			for (int i = 2; i < fields.length; i++) {
				int equals = fields[i].indexOf('=');
				if (equals < 0) {
					throw new IOException("No <selectable>=<value> in " + dataFile + ": " + line);
				}
				row.put(fields[i].substring(0, equals), fields[i].substring(equals + 1));
			}
			rows.add(row);
			String physicalId = row.getOrDefault("physicalid", "");
			if (!physicalId.isEmpty()) {
				typesById.put(physicalId, fields[1]);
			}
		}
	}

	/** The business objects ("bus") or relationships ("rel") of a type, in file order. */
	public List<Map<String, String>> rows(String kind, String type) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> row : rowsByKind.get(kind)) {
			if (row.get("type").equals(type)) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** The type of the object or relationship with that physical id, or null when there is none. */
	public String typeOf(String physicalId) {
		return typesById.get(physicalId);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}

	public void start(boolean update) {
		transactionActive = true;
	}

	public void commit() {
		transactionActive = false;
	}

	public void abort() {
		transactionActive = false;
	}
}
