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
 * Entry point that reads Product Specification physical ids from a file and runs the
 * "ConfigCheckerProductConfiguration" checker on them in simulation or repair mode.
 */
public class ConfigCheckerProductSpecifications_mxJPO {

	public ConfigCheckerProductSpecifications_mxJPO(Context context, String[] args) throws Exception {
		// Sets a JVM-wide system property, so it applies to everything in this process, not only
		// this tool.
		System.setProperty("logback.configurationFile", "logback.xml");
	}

	/*
	 * arguments 0 - File with the list of physical ids of Product specifications 
	 * arguments 1 - Directory path that will contain the results of the tool exceution
	 * arguments 2 - Mode of tool execution - [Valid value is "Simulation" or "Repair"]
	 */
	public int mxMain(Context context, String[] args) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");
		ConfigTrace.TraceIn("AlwaysTraceOut", "Config Checker Product Specifications");
		BufferedReader fbrInputObjects = null;
		try {
			// Arguments past the third are ignored. Fewer than three raise the usage exception
			// below, which ends in a return of -1.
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
				
				// Set mode of execution based on the input from the user
				CfgToolMode modeOfExecution = CfgToolMode.CFG_REPAIR_MODE;
				// Anything but "Repair" in any letter case, including a misspelling, falls back to
				// simulation. Only that word selects repair mode.
				if (!"Repair".equalsIgnoreCase(strModeOfExecution)) {
					modeOfExecution = CfgToolMode.CFG_SIMULATION_MODE;
				}
				
				// Switch to the user agent context
				try (ConfigContextUtil _uaContext = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools")) {
					List<String> lsInputProductSpecificationIds = new ArrayList<String>();
					
					//- Read the input file which contains the physical ids of Product Specification
					fbrInputObjects = new BufferedReader(new FileReader(strInputFile));
					String strPhysicalId = null;
					// Each line is trimmed. Blank lines are skipped with a warning, and duplicate
					// ids are kept as they are.
					while ((strPhysicalId = fbrInputObjects.readLine()) != null) {
						strPhysicalId = strPhysicalId.trim();
						if (!strPhysicalId.isEmpty()) {
							lsInputProductSpecificationIds.add(strPhysicalId);
						} else {
							ConfigTrace.Trace("ConfigCheckerTools", "WARNING - Input file contains empty line... Ignoring it");
						}
					}

					// if still empty tell user to correct
					if (lsInputProductSpecificationIds.isEmpty()) {
						// Thrown inside the try-with-resources, so the user agent context is
						// closed before the outer catch aborts the transaction.
						throw new Exception("Did not find any input physical id in the input file...!");
					}

					ConfigTrace.Trace("ConfigCheckerTools", "Input objects list : " + lsInputProductSpecificationIds.toString());

					// Create the tool instance
					IConfigCheckerTool toolInstance = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerProductConfiguration");

					// Execute the step one - Analyze and initialize the data so that tool can execute
					ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
					toolInstance.setInputData(context, lsInputProductSpecificationIds, strOutputDirectory);

					// Execute the step two - Check the Product Configurations
					// Start the transaction if not already started
					ConfigTrace.Trace("ConfigCheckerTools", "Check if context is active");
					// An already active transaction, possibly the caller's, is reused. A new one
					// is started only when none is open.
					boolean bTransactionStarted = false;
					if (!context.isTransactionActive()) {
						ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not already active, starting new one");
						context.start(true);
						bTransactionStarted = true;
					}

					ConfigTrace.Trace("ConfigCheckerTools", "Execute the tool");
					ConfigTrace.Trace("AlwaysTraceOut", "Step Two, check the Product Configurations");
					toolInstance.execute(context, modeOfExecution);

					// Repair commits; a simulation aborts the transaction it started, keeping nothing
					if (modeOfExecution == CfgToolMode.CFG_REPAIR_MODE && context.isTransactionActive()) {
						ConfigTrace.Trace("ConfigCheckerTools", "Committing the context");
						context.commit();
					} else if (bTransactionStarted && context.isTransactionActive()) {
						context.abort();
					}
				} // End of try for User Agent Context

			} else {
				throw new Exception("Please provide : \n" + "<Parameter 1>: File with the list of physical ids of Product Specifications and \n"
						+ "<Parameter 2>: Directory path that will contain the results of the tool execution \n" + "<Parameter 3>:Mode of tool execution - [Valid value is \"Simulation\" or \"Repair\"]");
			}

		} catch (Exception e) {
			ConfigTrace.Trace("ConfigCheckerTools", e);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + e.getMessage());

			// Abort the transaction
			if (context.isTransactionActive())
				context.abort();
			// The abort also rolls back a transaction the caller had open before this method ran.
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
