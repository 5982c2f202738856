import com.dassault_systemes.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool.CfgToolMode;
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.util.ConfigContextUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;

// Tool will print out the configurables found among the input references
public class ConfigFindConfigurablesChecker_mxJPO {
	/*
	 * arguments 0 - The type of references to check or a file containing reference physical ids
	 * arguments 1 - Directory path that will contain the results of the tool execution
	 * arguments 2 - Number of objects to manage at a time, only when the input is a type of references
	 */
	public ConfigFindConfigurablesChecker_mxJPO(Context context, String[] args) throws Exception {
		// Sets a JVM-wide system property, affecting the whole process.
		System.setProperty("logback.configurationFile", "logback.xml");
	}

	/**
	 * Runs the file form or the type form, depending on the argument count.
	 */
	public int mxMain(Context context, String[] args) throws Exception {
		ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");
		ConfigTrace.TraceIn("AlwaysTraceOut", "Find Configurables");
		try {
			// Exactly two arguments mean the first is a file of ids. Exactly three mean it is a
			// type name plus a batch size. Any other count, including four, raises the usage
			// error.
			if (args != null && (args.length == 2 || args.length == 3)) {
				if (args.length == 2) {
					// Call the process from File to processFromFile
					this.processFromFile(context, args);
				} else if (args.length == 3) {
					// Call the process from type to processFromType
					this.processFromType(context, args);
				}

			} else {
				throw new Exception(
						"Please provide : \n" +
								"<Parameter 1> : The type of references to check or a file containing reference physical ids,\n" + 
								"<Parameter 2> : Directory path that will contain the results of the tool execution \n" + 
								"<Parameter 3> : Number of objects to manage at a time if the input is a type of references");
			}
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigCheckerTools", e);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + e.getMessage());
			// Both helpers abort the transaction on an error and hand it on here, which gives -1.
			return -1;
		} finally {
			ConfigTrace.TraceOut("ConfigCheckerTools");
			ConfigTrace.TraceOut("AlwaysTraceOut");
		}
		return 0;
	}

	/***
	 * method to parse the input from the file containing the physical ids
	 * 
	 * @param context
	 * @param args
	 * @throws Exception
	 */
	private void processFromFile(Context context, String[] args) throws Exception {
		// Always runs in simulation mode. Unlike the type form, the input file is read after
		// switching to the user agent context.
		ConfigTrace.TraceIn("ConfigCheckerTools", "processFromFile");
		BufferedReader fbrInputObjects = null;
		try {
			String strInputFile = args[0];
			String strOutputDirectory = args[1];

			ConfigTrace.Trace("ConfigCheckerTools", "Input file       : " + strInputFile);
			ConfigTrace.Trace("ConfigCheckerTools", "Output directory : " + strOutputDirectory);
			ConfigTrace.Trace("AlwaysTraceOut", "Input file       : " + strInputFile);
			ConfigTrace.Trace("AlwaysTraceOut", "Output directory : " + strOutputDirectory);

			// Always run in simulation mode
			CfgToolMode modeOfExecution = CfgToolMode.CFG_SIMULATION_MODE;

			// Switch to the user agent context
			try (ConfigContextUtil _uaContext = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools")) {

				// Read the input file which contains the reference physical ids
				List<String> lsInputObjectIds = new ArrayList<String>();
				fbrInputObjects = new BufferedReader(new FileReader(strInputFile));
				String strPhysicalId = null;
				while ((strPhysicalId = fbrInputObjects.readLine()) != null) {
					// Lines are trimmed. Blank lines are skipped with a warning, and duplicates
					// are kept.
					strPhysicalId = strPhysicalId.trim();
					if (!strPhysicalId.isEmpty()) {
						lsInputObjectIds.add(strPhysicalId);
					} else {
						ConfigTrace.Trace("ConfigCheckerTools", "WARNING - Input file contains empty line... Ignoring it");
					}
				}

				// if still empty tell user to correct
				if (lsInputObjectIds.isEmpty()) {
					throw new Exception("Did not find any input physical id in the input file...!");
				}

				ConfigTrace.Trace("ConfigCheckerTools", "Input objects list : " + lsInputObjectIds.toString());

				// Create the tool instance
				IConfigCheckerTool toolInstance = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigFindConfigurablesChecker");

				// Execute the step one - Analyze and initialize the data so we can find configurables
				ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
				toolInstance.setInputData(context, lsInputObjectIds, strOutputDirectory);

				// Execute the step two - Print out the configurables
				HashMap<String, String> hmMiscDataMap = new HashMap<String, String>();
				// The "Input" entry records which file the ids came from and is handed to the tool
				// alongside them.
				hmMiscDataMap.put("Input", "Input file containing physical ids : " + strInputFile);
				toolInstance.setMiscData(hmMiscDataMap);

				// Start the transaction if not already started
				ConfigTrace.Trace("ConfigCheckerTools", "Check if context is active");
				boolean transactionStarted = false;
				if (!context.isTransactionActive()) {
					ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not already active, starting new one");
					context.start(true);
					transactionStarted = true;
				}

				ConfigTrace.Trace("ConfigCheckerTools", "Execute the tool");
				ConfigTrace.Trace("AlwaysTraceOut", "Step Two, print out the configurables");
				toolInstance.execute(context, modeOfExecution);
				// A simulation aborts the transaction it started, keeping nothing
				if (transactionStarted && context.isTransactionActive())
					context.abort();
			} // End of try for User Agent Context

		} catch (Exception e) {
			// Abort the transaction
			if (context.isTransactionActive())
				context.abort();
			throw e;
		} finally {
			if (fbrInputObjects != null)
				fbrInputObjects.close();
			ConfigTrace.TraceOut("ConfigCheckerTools");
		}
	}

	/**
	 * Method to find the configurable type references and then process them for printing out the configurables out of them
	 * 
	 * @param context
	 * @param args
	 * @throws Exception
	 */
	private void processFromType(Context context, String[] args) throws Exception {
		// Queries every object of the given type, collects the configurable ones and runs the
		// checker on them in batches of the given size, always in simulation mode.
		ConfigTrace.TraceIn("ConfigCheckerTools", "processFromType");
		try {
			String strReferenceType = args[0];
			String strOutputDirectory = args[1];
			String strNumberOfObjToAggregate = args[2];

			ConfigTrace.Trace("ConfigCheckerTools", "Type of references : " + strReferenceType);
			ConfigTrace.Trace("ConfigCheckerTools", "Output directory   : " + strOutputDirectory);
			ConfigTrace.Trace("ConfigCheckerTools", "Number of objects  : " + strNumberOfObjToAggregate);
			ConfigTrace.Trace("AlwaysTraceOut", "Type of references : " + strReferenceType);
			ConfigTrace.Trace("AlwaysTraceOut", "Output directory   : " + strOutputDirectory);
			ConfigTrace.Trace("AlwaysTraceOut", "Number of objects  : " + strNumberOfObjToAggregate);

			// Switch to the user agent context
			try (ConfigContextUtil _uaContext = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools")) {
				Query referencesQuery = new Query();
				ConfigTrace.Trace("ConfigCheckerTools", "Type to check : " + strReferenceType);
				referencesQuery.setBusinessObjectType(strReferenceType);
				StringList select = new StringList();
				select.add("physicalid");
				select.add("from[Configuration Context]");
				select.add("attribute[PLMReference.V_hasConfigContext]");

				// Started before the iterator opens, so the query and every batch share the same
				// transaction.
				boolean transactionStarted = false;
				if (!context.isTransactionActive()) {
					ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not already active, starting new one");
					context.start(true);
					transactionStarted = true;
				}

				QueryIterator iterator = null;
				try {
					// A non-numeric value throws NumberFormatException, so no batch runs and the
					// run ends with -1. With 0 or less, the size check below is true
					// after every object, so the tool runs once per queried object, even with an
					// empty list.
					int intNumberOfObjectsToAggregate = new Integer(strNumberOfObjToAggregate);
					// indicates if any objects are processed during the iteration
					boolean wereBatchesFlushed = false;
					IConfigCheckerTool toolInstance = null;
					HashMap<String, String> hmMiscDataMap = new HashMap<String, String>();
					hmMiscDataMap.put("Input", "Reference type : " + strReferenceType);

					List<String> lsInputObjectIds = new ArrayList<String>();
					iterator = referencesQuery.getIterator(context, select, (short) 1, null, false);
					while (iterator.hasNext()) {
						BusinessObjectWithSelect bws = iterator.next();
						String strPhysicalId = bws.getSelectData("physicalid");
						String strBelongsToConfigProject = bws.getSelectData("from[Configuration Context]");
						String strDefinedAsConfigContext = bws.getSelectData("attribute[PLMReference.V_hasConfigContext]");
						// An object that passes both checks is added once.
						if (strBelongsToConfigProject != null && !strBelongsToConfigProject.isEmpty() && strBelongsToConfigProject.equalsIgnoreCase("TRUE")) {
							lsInputObjectIds.add(strPhysicalId);
						} else if (strDefinedAsConfigContext != null && !strDefinedAsConfigContext.isEmpty() && strDefinedAsConfigContext.equalsIgnoreCase("TRUE")) {
							lsInputObjectIds.add(strPhysicalId);
						}
						// Each batch gets a fresh tool instance. Example: a size of 100 and 250
						// matching ids give batches of 100 and 100 here, then 50 after the loop.
						if (lsInputObjectIds.size() >= intNumberOfObjectsToAggregate) {
							toolInstance = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigFindConfigurablesChecker");
							toolInstance.setInputData(context, lsInputObjectIds, strOutputDirectory);
							toolInstance.setMiscData(hmMiscDataMap);
							// Execute in simulation mode
							toolInstance.execute(context, CfgToolMode.CFG_SIMULATION_MODE);
							// Clear the list before starting the next iteration
							lsInputObjectIds.clear();
							// set flag to indicate objects were processed
							wereBatchesFlushed = true;
						}
					}

					// code to flush the final batch for remaining objects or if
					// none of the batches were run
					// either the actual input is 0 or the number of objects
					// aggregate
					// configuration is more than actuals so process all the
					// found objects together
					// in this case the objects found is already in the list
					// object ids
					if (lsInputObjectIds.size() > 0 || (wereBatchesFlushed == false && lsInputObjectIds.size() == 0)) {
						toolInstance = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigFindConfigurablesChecker");

						// Execute the step one - Analyze and initialize the
						// data
						ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
						toolInstance.setInputData(context, lsInputObjectIds, strOutputDirectory);
						toolInstance.setMiscData(hmMiscDataMap);

						// Execute the step two - Print out the configurables
						ConfigTrace.Trace("AlwaysTraceOut", "Step Two, print out the configurables");
						toolInstance.execute(context, CfgToolMode.CFG_SIMULATION_MODE);
						// Clear the list
						lsInputObjectIds.clear();
					}

				} catch (Exception e) {
					referencesQuery.close(context);
					throw e;
				} finally {
					if (null != iterator) {
						// The iterator is closed before its query.
						iterator.close();
					}
					referencesQuery.close(context);
				}
				// A simulation aborts the transaction it started, keeping nothing
				if (transactionStarted && context.isTransactionActive()) {
					context.abort();
				}
			} // End of try for User Agent Context

		} catch (Exception e) {
			// Abort the transaction
			if (context.isTransactionActive()) {
				// Rolls back the active transaction, even one the caller opened, and hands the
				// error on.
				context.abort();
			}
			throw e;
		} finally {
			ConfigTrace.TraceOut("ConfigCheckerTools");
		}
	}

}
