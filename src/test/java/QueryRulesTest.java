/*
 * Checks the programs that query DATABASE for their ids: matches are split into batches of the
 * given size, each handed to a new tool run that writes its own numbered report. Setting
 * queriesFail makes Context.rows throw, which stands for a database that cannot be reached.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The programs that query the database: batches, filters, corruptions and argument counts. */
class QueryRulesTest extends ProgramTestBase {

	/**
	 * Each row holds the program, the tool, the arguments with a batch size of 2, and the ids
	 * expected in each batch. Five matches split as two, two and one; the Find programs match
	 * four, as two and two. The "" in the variant batches is the row whose physicalid is empty.
	 */
	static Stream<Arguments> batchPrograms() {
		return Stream.of(
				Arguments.of("ConfigCheckerAllProductSpecifications", "ConfigCheckerProductConfiguration",
						new String[] { "<out>", "Simulation", "2" }, List.of(List.of("PC1", "PC3"), List.of("PC4", "PC5"), List.of("PC6"))),
				Arguments.of("ConfigCheckerAllVariantValues", "ConfigCheckerVariantValues",
						new String[] { "<out>", "Simulation", "2" }, List.of(List.of("V1", ""), List.of("V2", "V3"), List.of("V4"))),
				Arguments.of("ConfigCheckerInstancesByType", "ConfigCheckerInstances",
						new String[] { "Product Instance", "<out>", "simulation", "2", "All" },
						List.of(List.of("I1", "I2"), List.of("I3", "I4"), List.of("I5"))),
				Arguments.of("ConfigFindConfigurablesChecker", "ConfigFindConfigurablesChecker",
						new String[] { "Product Reference", "<out>", "2" }, List.of(List.of("R1", "R2"), List.of("R3", "R5"))),
				Arguments.of("ConfigFindFiltrablesChecker", "ConfigFindFiltrablesChecker",
						new String[] { "Product Instance", "<out>", "2" }, List.of(List.of("I1", "I2"), List.of("I3", "I5"))));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("batchPrograms")
	void theMatchesRunInBatchesOfTheSizeGivenEachOnce(String program, String tool, String[] args, List<List<String>> batches) throws Exception {
		// reports lists <tool>_1.csv, <tool>_2.csv and so on, so the order of the batches is
		// checked too.
		assertEquals(0, run(program, args));
		assertEquals(batches, reports(tool).stream().map(ProgramTestBase::ids).collect(Collectors.toList()));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("batchPrograms")
	void aBatchSizeThatIsNotANumberOrAFailingQueryEndsInMinusOne(String program, String tool, String[] args) throws Exception {
		// Only the batch size is replaced, by "two".
		assertEquals(-1, run(program, Stream.of(args).map(arg -> arg.equals("2") ? "two" : arg).toArray(String[]::new)));
		queriesFail = true;
		assertEquals(-1, run(program, args));
		// Neither failing run created the output folder.
		assertTrue(noReport());
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("corruptionPrograms")
	void onlyCorruptionsReportsOnlyTheUnknownIdsInEveryBatch(String program, String tool, String[] args) throws Exception {
		assertEquals(0, run(program, args));
		String header = header(tool, "CFG_SIMULATION_MODE", "User Agent");
		// In the batches V1 and "", V2 and V3, and V4, only the empty id is unknown, so the later
		// reports hold just the header. The lower-case "onlycorruptions" shows that the flag is
		// matched ignoring case.
		assertEquals(List.of(List.of(header, ",Not found"), List.of(header), List.of(header)), reports(tool));
	}

	static Stream<Arguments> corruptionPrograms() {
		return Stream.of(
				Arguments.of("ConfigCheckerAllVariantValues", "ConfigCheckerVariantValues", new String[] { "<out>", "Simulation", "2", "OnlyCorruptions" }),
				Arguments.of("ConfigCheckerInstancesByType", "ConfigCheckerInstances",
						new String[] { "Variant Values", "<out>", "Simulation", "2", "onlycorruptions" }));
	}

	@Test
	void withNoMatchTheTypeFormRunsTheToolOnceWithNoIds() throws Exception {
		// Part objects carry no Configuration Context flag, so no object matches, yet the tool
		// still runs once and writes a header-only report.
		assertEquals(0, run("ConfigFindConfigurablesChecker", "Part", "<out>", "2"));
		assertEquals(List.of(header("ConfigFindConfigurablesChecker", "CFG_SIMULATION_MODE", "User Agent") + ",Reference type : Part"),
				onlyReport("ConfigFindConfigurablesChecker"));
		assertEquals(0, run("ConfigFindFiltrablesChecker", "Variant Values", "<out>", "2"));
		assertEquals(List.of(header("ConfigFindFiltrablesChecker", "CFG_SIMULATION_MODE", "User Agent") + ",Instance type : Variant Values"),
				onlyReport("ConfigFindFiltrablesChecker"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "ConfigFindConfigurablesChecker", "ConfigFindFiltrablesChecker" })
	void anArgumentCountOtherThanTwoOrThreeEndsInMinusOne(String program) throws Exception {
		write("ids.txt", "P1");
		// One argument and four arguments are both refused, and neither run writes a report.
		assertEquals(-1, run(program, "<ids>"));
		assertEquals(-1, run(program, "<ids>", "<out>", "2", "All"));
		assertTrue(noReport());
	}
}
