import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import matrix.db.Context;

/**
 * Runs a program as the server does, on a stand-in database and input files written to a temporary
 * folder, and reads the reports of its tools. In arguments, "<ids>" stands for the file ids.txt
 * and "<out>" for the output directory.
 */
abstract class ProgramTestBase {

	static final String[] DATABASE = {
			"bus|Part|physicalid=P1",
			"bus|Product Configuration|physicalid=PC1|to[Derived From]=TRUE",
			"bus|Product Configuration|physicalid=PC2|to[Derived From]=FALSE",
			"bus|Product Configuration|physicalid=PC3|to[Derived From]=true",
			"bus|Product Configuration|physicalid=PC4|to[Derived From]=TRUE",
			"bus|Product Configuration|physicalid=PC5|to[Derived From]=TRUE",
			"bus|Product Configuration|physicalid=PC6|to[Derived From]=TRUE",
			"bus|Product Reference|physicalid=R1|from[Configuration Context]=TRUE",
			"bus|Product Reference|physicalid=R2|attribute[PLMReference.V_hasConfigContext]=TRUE",
			"bus|Product Reference|physicalid=R3|from[Configuration Context]=TRUE|attribute[PLMReference.V_hasConfigContext]=TRUE",
			"bus|Product Reference|physicalid=R4|from[Configuration Context]=FALSE",
			"bus|Product Reference|physicalid=R5|from[Configuration Context]=TRUE",
			"rel|Product Instance|physicalid=I1|interface[Effectivity Framework]=TRUE",
			"rel|Product Instance|physicalid=I2|attribute[PLMInstance.V_hasConfigEffectivity]=TRUE",
			"rel|Product Instance|physicalid=I3|interface[Effectivity Framework]=TRUE|attribute[PLMInstance.V_hasConfigEffectivity]=TRUE",
			"rel|Product Instance|physicalid=I4",
			"rel|Product Instance|physicalid=I5|interface[Effectivity Framework]=TRUE",
			"rel|Variant Values|physicalid=V1",
			"rel|Variant Values|physicalid=",
			"rel|Variant Values|physicalid=V2",
			"rel|Variant Values|physicalid=V3",
			"rel|Variant Values|physicalid=V4" };

	@TempDir
	Path folder;

	Context context;

	/** What was done with the session's transaction, in order: start, commit or abort. */
	final List<String> transaction = new ArrayList<>();

	/** Set to make every query fail, as a database that can't be reached does. */
	boolean queriesFail;

	@BeforeEach
	void openDatabase() throws IOException {
		context = new Context(write("database.txt", DATABASE)) {
			@Override
			public List<Map<String, String>> rows(String kind, String type) {
				if (queriesFail) {
					throw new IllegalStateException("database unreachable");
				}
				return super.rows(kind, type);
			}

			@Override
			public void start(boolean update) {
				transaction.add("start");
				super.start(update);
			}

			@Override
			public void commit() {
				transaction.add("commit");
				super.commit();
			}

			@Override
			public void abort() {
				transaction.add("abort");
				super.abort();
			}
		};
	}

	String write(String name, String... lines) throws IOException {
		return Files.write(folder.resolve(name), List.of(lines)).toString();
	}

	String out() {
		return folder.resolve("out").toString();
	}

	int run(String program, String... args) throws Exception {
		String[] arguments = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			arguments[i] = args[i].replace("<ids>", folder.resolve("ids.txt").toString()).replace("<out>", out());
		}
		Class<?> type = Class.forName(program + "_mxJPO");
		Object instance = type.getConstructor(Context.class, String[].class).newInstance(context, new String[0]);
		try {
			return (int) type.getMethod("mxMain", Context.class, String[].class).invoke(instance, context, arguments);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** The reports of a tool in the output directory, each as its lines, in the order written. */
	List<List<String>> reports(String tool) throws IOException {
		List<List<String>> reports = new ArrayList<>();
		Path report;
		for (int n = 1; Files.exists(report = folder.resolve("out").resolve(tool + "_" + n + ".csv")); n++) {
			reports.add(Files.readAllLines(report));
		}
		return reports;
	}

	List<String> onlyReport(String tool) throws IOException {
		List<List<String>> reports = reports(tool);
		assertEquals(1, reports.size(), "reports of " + tool);
		return reports.get(0);
	}

	boolean noReport() {
		return !Files.exists(folder.resolve("out"));
	}

	/** The ids a report lists, after its first line. */
	static List<String> ids(List<String> report) {
		return report.stream().skip(1).map(line -> line.substring(0, line.indexOf(','))).collect(Collectors.toList());
	}

	static String header(String tool, String mode, String user) {
		return tool + "," + mode + "," + user;
	}
}
