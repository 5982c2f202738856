/*
 * Checks the argument, id-file, mode and transaction rules that many programs share, each case run
 * through ProgramTestBase.run on ids.txt in the temporary folder. Each provider pairs a program,
 * loaded as <name>_mxJPO, with the tool whose reports <tool>_<n>.csv it writes, and sometimes with
 * its arguments. The tests then check the returned code, the reports and the list in transaction,
 * where the overridden Context records each start, commit and abort. The context and that list
 * last through one test, so tests that run a program twice clear or reuse them in between.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The arguments, input, modes and transactions that the programs share, each program holding its own copy. */
class InputModeAndTransactionRulesTest extends ProgramTestBase {

	/**
	 * The second value is the tool the program hands its ids to, which can differ from the program
	 * name: ModelChecker reports as ConfigCheckerModel, and two programs share
	 * ComputeInstancesCompiledForm.
	 */
	static Stream<Arguments> idFilePrograms() {
		return Stream.of(
				Arguments.of("ChangeActionImpactsChecker", "ConfigCheckerCAImpact"),
				Arguments.of("ComputeInstancesCompiledForm", "ComputeInstancesCompiledForm"),
				Arguments.of("ComputeInstancesCompiledFormFromInstances", "ComputeInstancesCompiledForm"),
				Arguments.of("ConfigCheckerGetAvailableVariantValues", "ConfigCheckerGetAvailableVariantValues"),
				Arguments.of("ConfigCheckerInstances", "ConfigCheckerInstances"),
				Arguments.of("ConfigCheckerProductSpecifications", "ConfigCheckerProductConfiguration"),
				Arguments.of("ConfigEffectivityAnalysisChecker", "ConfigEffectivityAnalysisChecker"),
				Arguments.of("ConfigEffectivityChecker", "ConfigCheckerEffectivity"),
				Arguments.of("ConfigurationResetter", "ConfigurationResetter"),
				Arguments.of("ConfigurationRevisionChecker", "ConfigCheckerConfigurationRevision"),
				Arguments.of("ModelChecker", "ConfigCheckerModel"),
				Arguments.of("RecoveryGetEffectivities", "RecoveryGetEffectivities"),
				Arguments.of("xRevisionGraphChecker", "ConfigCheckerxRevisionGraph"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("idFilePrograms")
	void tooFewArgumentsAnEmptyOrMissingFileEndInMinusOneWithNoReport(String program) throws Exception {
		// The file has a valid id, so the -1 here comes from the missing mode argument alone.
		write("ids.txt", "P1");
		assertEquals(-1, run(program, "<ids>", "<out>"));
		// Writing no lines leaves an empty file.
		write("ids.txt");
		assertEquals(-1, run(program, "<ids>", "<out>", "Simulation"));
		// A file holding only blank or whitespace lines counts as empty, since such lines are
		// skipped.
		write("ids.txt", "  ", "", "\t");
		assertEquals(-1, run(program, "<ids>", "<out>", "Simulation"));
		// A plain path bypasses the "<ids>" placeholder, so the file named does not exist.
		assertEquals(-1, run(program, folder.resolve("missing.txt").toString(), "<out>", "Simulation"));
		// None of the four runs may create the output folder, so no run reached a tool.
		assertTrue(noReport());
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("idFilePrograms")
	void idsAreTrimmedBlankLinesSkippedAndDuplicatesKept(String program, String tool) throws Exception {
		// Expected trace: "  P1 " trims to P1, the blank lines drop, the second P1 stays, and
		// "I1\t" trims to I1. The mixed-case mode also shows that the mode is matched ignoring
		// case.
		write("ids.txt", "  P1 ", "", "P1", "\t", "I1\t");
		assertEquals(0, run(program, "<ids>", "<out>", "sImulation"));
		// ids keeps the text before the first comma of each line after the header, giving the ids
		// in the order the tool got them.
		assertEquals(List.of("P1", "P1", "I1"), ids(onlyReport(tool)));
	}

	@ParameterizedTest
	@ValueSource(strings = { "ConfigFindConfigurablesChecker", "ConfigFindFiltrablesChecker" })
	void theFileFormReadsIdsAlikeAndEndsAnEmptyOrMissingFileInMinusOne(String program) throws Exception {
		write("ids.txt", "  ", "");
		assertEquals(-1, run(program, "<ids>", "<out>"));
		assertEquals(-1, run(program, folder.resolve("missing.txt").toString(), "<out>"));
		assertTrue(noReport());
		write("ids.txt", "  P1 ", "", "P1", "\t", "I1\t");
		assertEquals(0, run(program, "<ids>", "<out>"));
		// For these two programs the report carries the program's own name.
		assertEquals(List.of("P1", "P1", "I1"), ids(onlyReport(program)));
	}

	/**
	 * ConfigCheckerInstancesByType takes a type, the output folder, the mode, a batch size and a
	 * filter instead of an id file; withMode fills its "<mode>" slot like the others.
	 */
	static Stream<Arguments> simulationOnlyPrograms() {
		return Stream.of(
				Arguments.of("ConfigCheckerGetAvailableVariantValues", args()),
				Arguments.of("ConfigCheckerInstancesByType", new String[] { "Product Instance", "<out>", "<mode>", "10", "All" }),
				Arguments.of("ConfigCheckerInstances", args()),
				Arguments.of("ConfigEffectivityAnalysisChecker", args()),
				Arguments.of("ConfigEffectivityChecker", args()),
				Arguments.of("ConfigurationRevisionChecker", args()),
				Arguments.of("ModelChecker", args()),
				Arguments.of("RecoveryGetEffectivities", args()),
				Arguments.of("xRevisionGraphChecker", args()));
	}

	static String[] args() {
		return new String[] { "<ids>", "<out>", "<mode>" };
	}

	/**
	 * Only "<mode>" is replaced here; "<ids>" and "<out>" stay for run to resolve into paths.
	 */
	static String[] withMode(String[] args, String mode) {
		return Stream.of(args).map(arg -> arg.replace("<mode>", mode)).toArray(String[]::new);
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("simulationOnlyPrograms")
	void simulationOnlyProgramsRefuseAnyOtherMode(String program, String[] args) throws Exception {
		write("ids.txt", "P1");
		// Repair is refused as firmly as an unknown mode, and neither run writes a report.
		assertEquals(-1, run(program, withMode(args, "Repair")));
		assertEquals(-1, run(program, withMode(args, "Check")));
		assertTrue(noReport());
	}

	/**
	 * The third value is the line written to ids.txt; RecoverySetEffectivities needs the
	 * id-domain-XML form, and the programs that read instances get an instance id.
	 */
	static Stream<Arguments> simulationAndRepairPrograms() {
		return Stream.of(
				Arguments.of("ChangeActionImpactsChecker", "ConfigCheckerCAImpact", "P1"),
				Arguments.of("ComputeInstancesCompiledForm", "ComputeInstancesCompiledForm", "P1"),
				Arguments.of("ComputeInstancesCompiledFormFromInstances", "ComputeInstancesCompiledForm", "I1"),
				Arguments.of("ConfigurationResetter", "ConfigurationResetter", "P1"),
				Arguments.of("RecoverySetEffectivities", "RecoverySetEffectivities", "I1-Evolution-<Evolution/>"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("simulationAndRepairPrograms")
	void simulationAndRepairAreTakenInAnyCaseAndNothingElse(String program, String tool, String line) throws Exception {
		write("ids.txt", line);
		// Both modes are accepted in any letter case.
		assertEquals(0, run(program, "<ids>", "<out>", "sIMULATION"));
		assertEquals(0, run(program, "<ids>", "<out>", "rEPAIR"));
		// Check returns -1 without writing a third report, which is why exactly two reports are
		// expected.
		assertEquals(-1, run(program, "<ids>", "<out>", "Check"));
		List<List<String>> reports = reports(tool);
		assertEquals(2, reports.size());
		// The second field of a report's header is the name of the mode the tool ran in.
		assertTrue(reports.get(0).get(0).startsWith(tool + ",CFG_SIMULATION_MODE,"));
		assertTrue(reports.get(1).get(0).startsWith(tool + ",CFG_REPAIR_MODE,"));
	}

	/**
	 * The two All programs take the output folder, the mode and a batch size, with no id file.
	 */
	static Stream<Arguments> repairOrElseSimulationPrograms() {
		return Stream.of(
				Arguments.of("ConfigCheckerAllProductSpecifications", "ConfigCheckerProductConfiguration", new String[] { "<out>", "<mode>", "10" }),
				Arguments.of("ConfigCheckerAllVariantValues", "ConfigCheckerVariantValues", new String[] { "<out>", "<mode>", "10" }),
				Arguments.of("ConfigCheckerProductSpecifications", "ConfigCheckerProductConfiguration", args()),
				Arguments.of("ReservedStatusChecker", "ConfigCheckerReservedStatus", args()));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("repairOrElseSimulationPrograms")
	void anyModeButRepairRunsAsSimulation(String program, String tool, String[] args) throws Exception {
		write("ids.txt", "P1");
		// Unlike the programs above, an unknown mode here returns 0 and runs as simulation, while
		// "REPAIR" in capitals still selects repair.
		assertEquals(0, run(program, withMode(args, "Check")));
		assertEquals(0, run(program, withMode(args, "REPAIR")));
		List<List<String>> reports = reports(tool);
		assertEquals(2, reports.size());
		assertTrue(reports.get(0).get(0).startsWith(tool + ",CFG_SIMULATION_MODE,"));
		assertTrue(reports.get(1).get(0).startsWith(tool + ",CFG_REPAIR_MODE,"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "ChangeActionImpactsChecker", "ComputeInstancesCompiledForm", "ComputeInstancesCompiledFormFromInstances",
			"ConfigCheckerProductSpecifications", "ConfigurationResetter", "RecoverySetEffectivities", "ReservedStatusChecker" })
	void repairCommitsTheTransaction(String program) throws Exception {
		// One line in the recovery form, so the same file serves every program in the list.
		write("ids.txt", "I1-Evolution-<Evolution/>");
		assertEquals(0, run(program, "<ids>", "<out>", "Repair"));
		// In repair the program opens its own transaction and commits it, with no abort.
		assertEquals(List.of("start", "commit"), transaction);
	}

	/**
	 * The Find programs appear twice, once in the file form and once in the type form with a type,
	 * the output folder and a batch size; withMode leaves those arguments unchanged, as they hold
	 * no "<mode>".
	 */
	static Stream<Arguments> programsThatStartATransaction() {
		return Stream.of(
				Arguments.of("ChangeActionImpactsChecker", args()),
				Arguments.of("ComputeInstancesCompiledForm", args()),
				Arguments.of("ComputeInstancesCompiledFormFromInstances", args()),
				Arguments.of("ConfigCheckerGetAvailableVariantValues", args()),
				Arguments.of("ConfigCheckerInstances", args()),
				Arguments.of("ConfigCheckerProductSpecifications", args()),
				Arguments.of("ConfigEffectivityAnalysisChecker", args()),
				Arguments.of("ConfigEffectivityChecker", args()),
				Arguments.of("ConfigurationResetter", args()),
				Arguments.of("ConfigurationRevisionChecker", args()),
				Arguments.of("ModelChecker", args()),
				Arguments.of("RecoveryGetEffectivities", args()),
				Arguments.of("RecoverySetEffectivities", args()),
				Arguments.of("ReservedStatusChecker", args()),
				Arguments.of("xRevisionGraphChecker", args()),
				Arguments.of("ConfigFindConfigurablesChecker", new String[] { "<ids>", "<out>" }),
				Arguments.of("ConfigFindFiltrablesChecker", new String[] { "<ids>", "<out>" }),
				Arguments.of("ConfigFindConfigurablesChecker", new String[] { "Product Reference", "<out>", "10" }),
				Arguments.of("ConfigFindFiltrablesChecker", new String[] { "Product Instance", "<out>", "10" }));
	}

	@ParameterizedTest(name = "{0} {1}")
	@MethodSource("programsThatStartATransaction")
	void aSimulationAbortsTheTransactionItStartedAndLeavesTheCallersOpen(String program, String[] args) throws Exception {
		write("ids.txt", "I1-Evolution-<Evolution/>");
		// With no transaction open beforehand, the program starts one and aborts it at the end of
		// the simulation.
		assertEquals(0, run(program, withMode(args, "Simulation")));
		assertEquals(List.of("start", "abort"), transaction);
		transaction.clear();
		// The test opens a transaction as the caller would, so the "start" expected below is this
		// one: the program neither starts nor aborts a transaction of its own.
		context.start(true);
		assertEquals(0, run(program, withMode(args, "Simulation")));
		assertEquals(List.of("start"), transaction);
		// The caller's transaction is still open after the program returns.
		assertTrue(context.isTransactionActive());
	}

	@ParameterizedTest(name = "{0} {1}")
	@MethodSource("programsThatStartATransaction")
	void aFailureAbortsTheActiveTransactionTheCallersIncludedAndEndsInMinusOne(String program, String[] args) throws Exception {
		write("ids.txt", "I1-Evolution-<Evolution/>");
		// the tool can't write its report where a file stands
		Files.createFile(folder.resolve("out"));
		// Writing the report fails because "out" is a file, so the program ends in -1.
		assertEquals(-1, run(program, withMode(args, "Simulation")));
		// The transaction the program opened itself has been aborted.
		assertFalse(context.isTransactionActive());
		context.start(true);
		assertEquals(-1, run(program, withMode(args, "Simulation")));
		// Here the transaction opened by the caller is aborted too, unlike in a successful
		// simulation.
		assertFalse(context.isTransactionActive());
	}
}
