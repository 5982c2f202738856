/*
 * Runs the change action impact checker over a list of ids read from a text file. mxMain checks
 * three arguments, maps the mode text to a tool mode and loads the non-blank lines of the file. It
 * then switches to a user-agent context and passes the ids to the "ConfigCheckerCAImpact" tool
 * from the factory, which it executes inside a transaction. The result is 0 on success and -1 when
 * any Exception is raised, with any active transaction aborted in that case.
 */
import com.dassault_systemes.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.util.ConfigContextUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class ChangeActionImpactsChecker_mxJPO {

	/** Constructor
	 * @param context the ENOVIA <code>Context</code> object
	 * @param args holds no arguments
	 * @throws Exception if the operation fails
	 */

	public ChangeActionImpactsChecker_mxJPO(Context context, String[] args)
			throws Exception {		
		// logback.configurationFile property used by Logback for its logging
		System.setProperty("logback.configurationFile", "logback.xml");	
	}
	
	/**
	 * Main Method. Expects the input file, the output directory and the execution mode as arguments.
	 * 
	 * @param iContext
	 * @param iArgs
	 * @return type int
	 * @throws Exception
	 */
	public int mxMain(Context iContext, String[] iArgs) throws Exception {

		// Each TraceIn on the two channels is paired with a TraceOut in the finally block, so both
		// traces are closed on every exit, the -1 return included.
		ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");
		
		ConfigTrace.TraceIn("AlwaysTraceOut", "Change Action Impacts Checker");

		// Declared outside the try so the finally block can close the reader whichever step fails.
		BufferedReader oBr = null;
		try {

			// Only the first three arguments are read and extra ones are ignored; too few
			// arguments throw, and the catch below turns that into a -1 return.
			if (iArgs == null || iArgs.length < 3) {
				throw new Exception(
						"Please provide : \n<Parameter 1>: File with the"
								+ " list of physical ids of the root refrences and/or"
								+ " instances and/or effectivities and"
								+ " \n<Parameter 2>: Directory path that will contain the results of"
								+ " the tool exceution \n<Parameter 3>:Mode of tool" + " execution - [Valid value is \"Simulation\"]"
								);
			}

			String iInputFile = iArgs[0];
			String iOutputPath = iArgs[1];
			String iMode = iArgs[2];
			
			ConfigTrace.Trace("ConfigCheckerTools","Input file        : " + iInputFile);
			ConfigTrace.Trace("ConfigCheckerTools","Output directory  : " + iOutputPath);
			ConfigTrace.Trace("ConfigCheckerTools","Mode of Execution : " + iMode);
			
			ConfigTrace.Trace("AlwaysTraceOut","Input file        : " + iInputFile);
			ConfigTrace.Trace("AlwaysTraceOut","Output directory  : " + iOutputPath);
			ConfigTrace.Trace("AlwaysTraceOut","Mode of Execution : " + iMode);
			
			IConfigCheckerTool.CfgToolMode mode = null;
			
			// Matching ignores case, so "simulation" or "REPAIR" are accepted; any other text,
			// null included, reaches the else branch and throws.
			if("Simulation".equalsIgnoreCase(iMode)) {
				mode = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;
			} else if("Repair".equalsIgnoreCase(iMode)) {
				mode = IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE;
			} else {
				throw new Exception("Unexpected mode of execution found - "
						+ iMode + ", Expected modes are \"Simulation\" or \"Repair\"");
			}
			
			List<String> oInputList = new ArrayList<String>();
			String sLine = null;

			oBr = new BufferedReader(new FileReader(iInputFile));
			while (null != (sLine = oBr.readLine())) {
				// Lines are trimmed before the blank test, so a line of spaces counts as empty and
				// " X1 " is stored as "X1"; duplicate lines are kept, in file order.
				sLine = sLine.trim();
				if(!sLine.isEmpty()) {
					oInputList.add(sLine);
				} else {
					ConfigTrace.Trace("ConfigCheckerTools","WARNING - Input file contains empty line... Ignoring it");
				}
			}

			// A file that is empty or holds only blank lines fails here, before any context switch
			// or transaction.
			if (oInputList.isEmpty()) {
				throw new Exception("Did not find any input physical id in the input file...!");
			}
			
			ConfigTrace.Trace("ConfigCheckerTools","Input objects list - " + oInputList.toString());

			// The agent context covers the tool setup, the execution and the commit or abort
			// below, and is released when this block ends.
			try(ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(iContext, "ConfigCheckerTools")) {

				/* get the ConfigCheckerTool */
				IConfigCheckerTool tool = ConfigCheckerToolsFactory
						.getConfigCheckerTool("ConfigCheckerCAImpact");
	
				ConfigTrace.Trace("AlwaysTraceOut","Step One, read the input objects");
				// Input is handed to the tool before the transaction check, so this call runs
				// under whatever transaction the caller already had open, if any.
				tool.setInputData(iContext, oInputList, iOutputPath);
	
				ConfigTrace.Trace("ConfigCheckerTools","Check if context is active");
				// Records whether this method opened the transaction, so that a simulation aborts
				// only a transaction it started and leaves the caller's open.
				boolean bTransactionStarted = false;
				if (!iContext.isTransactionActive()) {
					ConfigTrace.Trace("ConfigCheckerTools","The transaction is not already active, starting new one");
					iContext.start(true);
					bTransactionStarted = true;
				}

				/*====================	Execution	===========================*/
				ConfigTrace.Trace("ConfigCheckerTools","Execute the tool");
				ConfigTrace.Trace("AlwaysTraceOut","Step Two, check the impacts from Change Actions");
				tool.execute(iContext, mode);

				// Only Repair mode commits; a simulation aborts the transaction it started. Both run
				// before contextUtil is closed.
				if(mode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE && iContext.isTransactionActive()) {
					ConfigTrace.Trace("ConfigCheckerTools","Committing the context");
					iContext.commit();
				} else if (bTransactionStarted && iContext.isTransactionActive()) {
					iContext.abort();
				}
			}
				
		} catch (Exception oEx) {

			ConfigTrace.Trace("ConfigCheckerTools", oEx);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR - " + oEx.getMessage());

			// On failure any active transaction is aborted, including one the caller had started
			// before mxMain was called.
			if (iContext.isTransactionActive()) {
				iContext.abort();
			}
			return -1;

		} finally {
			// The reader is still null when the failure came before the file was opened, for
			// example on too few arguments or an unknown mode.
			if (null != oBr) {
				oBr.close();
			}
			ConfigTrace.TraceOut("ConfigCheckerTools");
			ConfigTrace.TraceOut("AlwaysTraceOut");
		}

		return 0;
	}
}
