import com.dassault_systemes.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool.CfgToolMode;
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.util.ConfigContextUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/**
 * Entry point that reads physical ids of root references or config effectivities from a file and
 * runs the "ConfigCheckerEffectivity" tool in simulation mode. It can optionally expand a single
 * level only.
 */
public class ConfigEffectivityChecker_mxJPO {

	public ConfigEffectivityChecker_mxJPO(Context context, String[] args) throws Exception {
		// Sets a JVM-wide system property, affecting the whole process.
		System.setProperty("logback.configurationFile", "logback.xml");
	}

	/*
	 * arguments 0 - File with list of ids of objects containing effectivities. This could be a root reference or config effectivity 
	 * arguments 1 - Directory path that will contain the results of the tool exceution 
	 * arguments 2 - Mode of tool execution - [Valid value is "Simulation"]
	 * arguments 3 - Optional, "true" to expand a single level only
	 */
	public int mxMain(Context context, String[] args) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");
		ConfigTrace.TraceIn("AlwaysTraceOut", "Config Effectivity Checker");
		BufferedReader fbrInputObjects = null;
		try {
			// Three arguments are required and a fourth is optional. Anything past the fourth is
			// ignored.
			if (args != null && args.length >= 3) {
				// Extracting the arguments
				String strInputFile = args[0];
				String strOutputDirectory = args[1];
				String strModeOfExecution = args[2];
				
				boolean isSingleLevelExpand = false;
				if (args.length >= 4) {
					// Boolean.parseBoolean yields true only for "true" in any letter case. "yes",
					// "1" or a typo leave single-level expansion off.
					isSingleLevelExpand = Boolean.parseBoolean(args[3]);
				}

				// Log the arguments into the trace file
				ConfigTrace.Trace("ConfigCheckerTools", "Input file          : " + strInputFile);
				ConfigTrace.Trace("ConfigCheckerTools", "Output directory    : " + strOutputDirectory);
				ConfigTrace.Trace("ConfigCheckerTools", "Mode of Execution   : " + strModeOfExecution);
				ConfigTrace.Trace("ConfigCheckerTools", "Single level Expand : " + isSingleLevelExpand);
				// Log the arguments into the trace out file
				ConfigTrace.Trace("AlwaysTraceOut", "Input file          : " + strInputFile);
				ConfigTrace.Trace("AlwaysTraceOut", "Output directory    : " + strOutputDirectory);
				ConfigTrace.Trace("AlwaysTraceOut", "Mode of Execution   : " + strModeOfExecution);
				ConfigTrace.Trace("AlwaysTraceOut", "Single level Expand : " + isSingleLevelExpand);
				
				// Validate the mode of execution
				if (!"Simulation".equalsIgnoreCase(strModeOfExecution)) {
					throw new Exception("Unexpected mode of execution found - " + strModeOfExecution + ", Expected mode - Simulation");
				}

				// Only the Simulation mode is supported
				CfgToolMode modeOfExecution = CfgToolMode.CFG_SIMULATION_MODE;
				
				List<String> lsInputPhysicalIds = new ArrayList<String>();
				
				//- Read the input file which contains the physical ids of root of Config Effectivity or the physical ids of Config effectivity
				fbrInputObjects = new BufferedReader(new FileReader(strInputFile));
				String strPhysicalId = null;
				// Lines are trimmed. Blank lines are skipped with a warning, and duplicates are
				// kept.
				while ((strPhysicalId = fbrInputObjects.readLine()) != null) {
					strPhysicalId = strPhysicalId.trim();
					if (!strPhysicalId.isEmpty()) {
						lsInputPhysicalIds.add(strPhysicalId);
					} else {
						ConfigTrace.Trace("ConfigCheckerTools", "WARNING - Input file contains empty line... Ignoring it");
					}
				}

				// if still empty tell user to correct
				if (lsInputPhysicalIds.isEmpty()) {
					throw new Exception("Did not find any input physical id in the input file...!");
				}

				ConfigTrace.Trace("ConfigCheckerTools", "Input objects list - " + lsInputPhysicalIds.toString());
				// Switch to the user agent context
				try (ConfigContextUtil _uaContext = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools")) {
					// Create the tool instance
					IConfigCheckerTool toolInstance = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerEffectivity");

					// Execute the step one - Analyze and initialize the data so that tool can execute
					ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
					// This overload also hands the single-level flag to the tool.
					toolInstance.setInputData(context, lsInputPhysicalIds, strOutputDirectory, isSingleLevelExpand);

					// Execute the step two - Check the effectivities
					// Start the transaction if not already started
					ConfigTrace.Trace("ConfigCheckerTools", "Check if context is active");
					// Reuses an active transaction, possibly the caller's, and starts one only
					// when none is open.
					boolean bTransactionStarted = false;
					if (!context.isTransactionActive()) {
						ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not already active, starting new one");
						context.start(true);
						bTransactionStarted = true;
					}

					ConfigTrace.Trace("ConfigCheckerTools", "Execute the tool");
					ConfigTrace.Trace("AlwaysTraceOut", "Step Two, check the effectivities");
					toolInstance.execute(context, modeOfExecution);
					// A simulation aborts the transaction it started, keeping nothing
					if (bTransactionStarted && context.isTransactionActive()) {
						context.abort();
					}
				} // End of try for User Agent Context

			} else {
				throw new Exception("Please provide : \n" + "<Parameter 1>: File with the list of physical ids of the root refrences and \n"
						+ "<Parameter 2>: Directory path that will contain the results of the tool exceution \n" + "<Parameter 3>:Mode of tool execution - [Valid value is \"Simulation\"]");
			}
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigCheckerTools", e);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR - " + e.getMessage());
			// Abort the transaction
			if (context.isTransactionActive()) {
				context.abort();
			}
			// Any failure returns -1 after aborting the active transaction, even one the caller
			// opened.
			return -1;

		} finally {
			if (fbrInputObjects != null)
				fbrInputObjects.close();
			ConfigTrace.TraceOut("ConfigCheckerTools");
			ConfigTrace.TraceOut("AlwaysTraceOut");
		}
		return 0;
	}

}
