/*
 * Runs each program once with the arguments one job uses and compares its whole report, header
 * included, against the rows of ProgramTestBase.DATABASE. The expected header is built by header
 * from the tool name, the mode name and the user, plus any tail that a program adds: the
 * single-level flag or its input description. Ids that match no physicalid appear as "Not found".
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** One test a job of ../shared/jobs.md, each run as the server runs it. */
class JobsTest extends ProgramTestBase {

	/**
	 * These are the mode names that a report writes in the second field of its header.
	 */
	static final String SIMULATION = "CFG_SIMULATION_MODE";
	static final String REPAIR = "CFG_REPAIR_MODE";

	/**
	 * A null mode means the job passes no mode argument; the two Find programs still report
	 * simulation. The last value is the header's tail: the effectivity checker adds
	 * SingleLevel=false when no flag is given, and the Find programs add their input file.
	 */
	static Stream<Arguments> idFileJobs() {
		return Stream.of(
				job("ChangeActionImpactsChecker", "Repair", "ConfigCheckerCAImpact", REPAIR, ""),
				job("ComputeInstancesCompiledForm", "Simulation", "ComputeInstancesCompiledForm", SIMULATION, ""),
				job("ComputeInstancesCompiledFormFromInstances", "Repair", "ComputeInstancesCompiledForm", REPAIR, ""),
				job("ConfigCheckerInstances", "Simulation", "ConfigCheckerInstances", SIMULATION, ""),
				job("ConfigCheckerProductSpecifications", "Repair", "ConfigCheckerProductConfiguration", REPAIR, ""),
				job("ConfigEffectivityAnalysisChecker", "Simulation", "ConfigEffectivityAnalysisChecker", SIMULATION, ""),
				job("ConfigEffectivityChecker", "Simulation", "ConfigCheckerEffectivity", SIMULATION, ",SingleLevel=false"),
				job("ConfigFindConfigurablesChecker", null, "ConfigFindConfigurablesChecker", SIMULATION,
						",Input file containing physical ids : <ids>"),
				job("ConfigFindFiltrablesChecker", null, "ConfigFindFiltrablesChecker", SIMULATION,
						",Input file containing physical ids : <ids>"),
				job("ConfigurationResetter", "Repair", "ConfigurationResetter", REPAIR, ""),
				job("ConfigurationRevisionChecker", "Simulation", "ConfigCheckerConfigurationRevision", SIMULATION, ""),
				job("ModelChecker", "Simulation", "ConfigCheckerModel", SIMULATION, ""),
				job("RecoveryGetEffectivities", "Simulation", "RecoveryGetEffectivities", SIMULATION, ""),
				job("ReservedStatusChecker", "Repair", "ConfigCheckerReservedStatus", REPAIR, ""),
				job("xRevisionGraphChecker", "Simulation", "ConfigCheckerxRevisionGraph", SIMULATION, ""));
	}

	/**
	 * The expected header keeps the "<ids>" placeholder, which the test replaces with the real
	 * path, since the report holds the resolved path.
	 */
	static Arguments job(String program, String mode, String tool, String toolMode, String headerEnd) {
		String[] args = mode == null ? new String[] { "<ids>", "<out>" } : new String[] { "<ids>", "<out>", mode };
		return Arguments.of(program, args, tool, header(tool, toolMode, "User Agent") + headerEnd);
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("idFileJobs")
	void runsItsToolOnTheIdsOfTheFile(String program, String[] args, String tool, String header) throws Exception {
		// P1 is a Part object and I1 a Product Instance relationship in DATABASE; X9 matches no
		// row.
		write("ids.txt", "P1", "I1", "X9");
		assertEquals(0, run(program, args));
		assertEquals(List.of(header.replace("<ids>", folder.resolve("ids.txt").toString()),
				"P1,Part", "I1,Product Instance", "X9,Not found"), onlyReport(tool));
	}

	@Test
	void allProductSpecificationsChecksTheDerivedProductConfigurations() throws Exception {
		// The batch size of 10 exceeds the five matches, so one report is written. PC2, whose
		// Derived From value is FALSE, is left out, while PC3, whose value is in lower case, is
		// kept, so the value is compared ignoring case.
		assertEquals(0, run("ConfigCheckerAllProductSpecifications", "<out>", "Simulation", "10"));
		assertEquals(List.of(header("ConfigCheckerProductConfiguration", SIMULATION, "User Agent"),
				"PC1,Product Configuration", "PC3,Product Configuration", "PC4,Product Configuration",
				"PC5,Product Configuration", "PC6,Product Configuration"), onlyReport("ConfigCheckerProductConfiguration"));
	}

	@Test
	void allVariantValuesChecksEveryVariantValuesRelationship() throws Exception {
		// Every Variant Values relationship is listed, including the row with an empty physicalid,
		// which yields ",Not found": an empty id with no type.
		assertEquals(0, run("ConfigCheckerAllVariantValues", "<out>", "Repair", "10"));
		assertEquals(List.of(header("ConfigCheckerVariantValues", REPAIR, "User Agent"), "V1,Variant Values", ",Not found",
				"V2,Variant Values", "V3,Variant Values", "V4,Variant Values"), onlyReport("ConfigCheckerVariantValues"));
	}

	@Test
	void getAvailableVariantValuesRunsAgainAsTheUserAgentWhenAnIdIsUnknown() throws Exception {
		// X9 is unknown, so the tool runs a second time.
		write("ids.txt", "P1", "X9");
		assertEquals(0, run("ConfigCheckerGetAvailableVariantValues", "<ids>", "<out>", "Simulation"));
		String tool = "ConfigCheckerGetAvailableVariantValues";
		// The first report runs as the operating-system user and the second as "User Agent", both
		// on the same ids.
		assertEquals(List.of(List.of(header(tool, SIMULATION, System.getProperty("user.name")), "P1,Part", "X9,Not found"),
				List.of(header(tool, SIMULATION, "User Agent"), "P1,Part", "X9,Not found")), reports(tool));
	}

	@Test
	void instancesByTypeChecksEveryRelationshipOfTheType() throws Exception {
		// With "All", I4 is included although it has neither effectivity flag.
		assertEquals(0, run("ConfigCheckerInstancesByType", "Product Instance", "<out>", "Simulation", "10", "All"));
		assertEquals(List.of(header("ConfigCheckerInstances", SIMULATION, "User Agent"), "I1,Product Instance",
				"I2,Product Instance", "I3,Product Instance", "I4,Product Instance", "I5,Product Instance"),
				onlyReport("ConfigCheckerInstances"));
	}

	/**
	 * Each row holds the program, the type queried, the label the header gives that type and the
	 * letter its ids start with.
	 */
	static Stream<Arguments> typeFormJobs() {
		return Stream.of(
				Arguments.of("ConfigFindConfigurablesChecker", "Product Reference", "Reference type", "R"),
				Arguments.of("ConfigFindFiltrablesChecker", "Product Instance", "Instance type", "I"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("typeFormJobs")
	void typeFormKeepsTheObjectsOfTheTypeThatMatchAFilter(String program, String type, String input, String prefix) throws Exception {
		// R4 and I4 are dropped: R4's Configuration Context value is FALSE and I4 has no flag.
		// Either flag being TRUE is enough to keep an object, as R1 and R2 show.
		assertEquals(0, run(program, type, "<out>", "10"));
		assertEquals(List.of(header(program, SIMULATION, "User Agent") + "," + input + " : " + type, prefix + "1," + type,
				prefix + "2," + type, prefix + "3," + type, prefix + "5," + type), onlyReport(program));
	}

	@Test
	void recoverySetEffectivitiesHandsEachXmlUnderItsDomain() throws Exception {
		// Each line holds an id, a domain and an XML; the Evolution XML goes to the third column
		// and the Variant XML to the fourth, and a domain not given leaves its column empty.
		write("ids.txt", "I1-Evolution-<Evolution/>", "I2-Variant-<Variant/>");
		assertEquals(0, run("RecoverySetEffectivities", "<ids>", "<out>", "Repair"));
		assertEquals(List.of(header("RecoverySetEffectivities", REPAIR, "User Agent"),
				"I1,Product Instance,<Evolution/>,", "I2,Product Instance,,<Variant/>"), onlyReport("RecoverySetEffectivities"));
	}
}
