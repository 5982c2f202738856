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
 * Entry point that reads physical ids of root references, instances or effectivities from a file
 * and runs the "ConfigEffectivityAnalysisChecker" tool. Only simulation mode is accepted.
 */
public class ConfigEffectivityAnalysisChecker_mxJPO {

    public ConfigEffectivityAnalysisChecker_mxJPO(Context context, String[] args) throws Exception {
    	// Sets a JVM-wide system property that applies to the whole process.
    	System.setProperty("logback.configurationFile", "logback.xml");
    }

    /*
	 * arguments 0 - File with the list of physical ids of the root references or instances or effectivities 
	 * arguments 1 - Directory path that will contain the results of the tool exceution
	 * arguments 2 - Mode of tool execution - [Valid value is "Simulation"]
	 */
    public int mxMain(Context context, String[] args) throws Exception {
        ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");
        ConfigTrace.TraceIn("AlwaysTraceOut", "Config Effectivity Analysis Checker");
        BufferedReader fbrInputObjects = null;
        try {
        	// Arguments beyond the third are ignored.
        	if (args != null && args.length >= 3) {

				// Extracting the arguments
				String strInputFile = args[0];
				String strOutputDirectory = args[1];
				String strModeOfExecution = args[2];

				ConfigTrace.Trace("ConfigCheckerTools", "Input file        : " + strInputFile);
				ConfigTrace.Trace("ConfigCheckerTools", "Output directory  : " + strOutputDirectory);
				ConfigTrace.Trace("ConfigCheckerTools", "Mode of Execution : " + strModeOfExecution);
				ConfigTrace.Trace("AlwaysTraceOut", "Input file        : " + strInputFile);
				ConfigTrace.Trace("AlwaysTraceOut", "Output directory  : " + strOutputDirectory);
				ConfigTrace.Trace("AlwaysTraceOut", "Mode of Execution : " + strModeOfExecution);
				
				// Only the Simulation mode is supported
				CfgToolMode modeOfExecution = CfgToolMode.CFG_SIMULATION_MODE;
				// Any mode other than "Simulation" (letter case ignored) is rejected rather than
				// defaulted. So "Repair" ends in -1 before the input file is opened.
				if (!"Simulation".equalsIgnoreCase(strModeOfExecution)) {
					throw new Exception("Unexpected mode of execution found - " + strModeOfExecution + ", Expected mode is - Simulation");
				}
				
				// The file is read and checked before switching to the user agent. A missing or
				// empty file therefore fails without any context switch.
				List<String> lsInputPhysicalIds = new ArrayList<String>();
				
				//- Read the input file which contains the physical ids of the root references or instances or effectivities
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
					IConfigCheckerTool toolInstance = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigEffectivityAnalysisChecker");

					// Execute the step one - Analyze and initialize the data so that tool can execute
					ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
					toolInstance.setInputData(context, lsInputPhysicalIds, strOutputDirectory);

					// Execute the step two - Analyze the effectivites
					// Start the transaction if not already started
					ConfigTrace.Trace("ConfigCheckerTools", "Check if context is active");
					// Input data is set before this point, so setInputData runs outside any
					// transaction started here.
					boolean bTransactionStarted = false;
					if (!context.isTransactionActive()) {
						ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not already active, starting new one");
						context.start(true);
						bTransactionStarted = true;
					}

					ConfigTrace.Trace("ConfigCheckerTools", "Execute the tool");
					ConfigTrace.Trace("AlwaysTraceOut", "Step Two, check and analyze the effectivities");
					toolInstance.execute(context, modeOfExecution);
					// A simulation aborts the transaction it started, keeping nothing
					if (bTransactionStarted && context.isTransactionActive()) {
						context.abort();
					}
				} // End of try for User Agent Context
				
			} else {
				throw new Exception("Please provide : \n" + "<Parameter 1>: File name which contains the list of physical ids of the root references or instances or effectivities and \n"
					+ "<Parameter 2>: Directory path that will contain the results of the tool exceution \n" + "<Parameter 3>:Mode of tool execution - [Valid value is \"Simulation\"]");
			}
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigCheckerTools", e);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR - " + e.getMessage());
			// Abort the transaction
			if (context.isTransactionActive()) {
				context.abort();
			}
			// Any failure, including bad arguments, returns -1 after aborting whatever transaction
			// is active, even one the caller opened.
			return -1;
		} finally {
			if (fbrInputObjects != null) {
				fbrInputObjects.close();
			}
			ConfigTrace.TraceOut("ConfigCheckerTools");
			ConfigTrace.TraceOut("AlwaysTraceOut");
		}
		return 0;
    }
}
