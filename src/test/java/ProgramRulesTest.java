/*
 * Checks rules that belong to one program each: the repeated run of
 * ConfigCheckerGetAvailableVariantValues, the effectivity single-level flag, the line format of
 * RecoverySetEffectivities and the way ReservedStatusChecker handles input.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules that one program alone has. */
class ProgramRulesTest extends ProgramTestBase {

	@Test
	void getAvailableVariantValuesRunsOnceWhenEveryIdIsKnown() throws Exception {
		// Both ids are known, so only the first run, as the operating-system user, takes place.
		write("ids.txt", "P1", "I1");
		assertEquals(0, run("ConfigCheckerGetAvailableVariantValues", "<ids>", "<out>", "Simulation"));
		assertEquals(header("ConfigCheckerGetAvailableVariantValues", "CFG_SIMULATION_MODE", System.getProperty("user.name")),
				onlyReport("ConfigCheckerGetAvailableVariantValues").get(0));
	}

	@Test
	void effectivityCheckerHandsTrueOnAsSingleLevel() throws Exception {
		write("ids.txt", "P1", "I1");
		// The fifth argument is passed to the tool as its single-level flag.
		assertEquals(0, run("ConfigEffectivityChecker", "<ids>", "<out>", "Simulation", "true"));
		assertEquals(header("ConfigCheckerEffectivity", "CFG_SIMULATION_MODE", "User Agent") + ",SingleLevel=true",
				onlyReport("ConfigCheckerEffectivity").get(0));
	}

	@Test
	void recoverySetEffectivitiesSplitsALineAtItsFirstTwoDashes() throws Exception {
		// Only the first two dashes split a line, so dashes inside the XML stay. The domain Other
		// fills neither column. I1 appears twice, and both of its lines show both XMLs because the
		// XMLs are kept per id.
		write("ids.txt", " I1-Evolution-<Range from=\"a-b\"/>\t", "I2-Other-<Other/>", "I1-Variant-<Option name=\"x-y\"/>");
		assertEquals(0, run("RecoverySetEffectivities", "<ids>", "<out>", "Simulation"));
		assertEquals(List.of("I1,Product Instance,<Range from=\"a-b\"/>,<Option name=\"x-y\"/>", "I2,Product Instance,,",
				"I1,Product Instance,<Range from=\"a-b\"/>,<Option name=\"x-y\"/>"), onlyReport("RecoverySetEffectivities").subList(1, 4));
		// A line without the two dashes makes the program return -1 before writing a report, so
		// only the earlier report exists.
		write("ids.txt", "I1-Evolution-<Evolution/>", "I2");
		assertEquals(-1, run("RecoverySetEffectivities", "<ids>", "<out>", "Simulation"));
		assertEquals(1, reports("RecoverySetEffectivities").size());
	}

	@Test
	void reservedStatusCheckerEndsAnEmptyFileWithZeroAndThrowsOnBadArgumentsOrAMissingFile() throws Exception {
		// Unlike the other programs, a blank file returns 0 without a report, and bad arguments or
		// a missing file throw instead of returning -1.
		write("ids.txt", "", "  ");
		assertEquals(0, run("ReservedStatusChecker", "<ids>", "<out>", "Repair"));
		assertThrows(Exception.class, () -> run("ReservedStatusChecker", "<ids>", "<out>"));
		assertThrows(Exception.class, () -> run("ReservedStatusChecker", folder.resolve("missing.txt").toString(), "<out>", "Repair"));
		assertTrue(noReport());
	}
}
