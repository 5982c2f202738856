import com.dassault_systemes.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.util.ConfigContextUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/**
 * Batch entry point that reads root reference physical ids and runs the
 * ConfigCheckerReservedStatus tool, committing only in Repair mode. Returns 0 on success or empty
 * input, -1 on caught errors.
 */
public class ReservedStatusChecker_mxJPO 
{
	public ReservedStatusChecker_mxJPO (Context context, String[] args) throws Exception 
	{
		// System properties are JVM-wide, so this setting also reaches any other code in the same
		// process that reads it.
		System.setProperty("logback.configurationFile", "logback.xml");
    }

	public int mxMain(Context context, String[] args)throws Exception 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "Inside mxMain");
		ConfigTrace.TraceIn("AlwaysTraceOut", "Reserved Status Checker");

		// Check the parameters validity
		// the tool takes 3 parameters inputs :
		// File with the list of physical ids of the root refrences, the output path for the results, and mode of tool execution
		if ((null == args) || (args.length < 3) )
		{
			// Throw an exception in case of invalid parameters
			String errorMsg = "Please provide : \n<Parameter 1>: File with the list of physical ids of the root refrences and \n<Parameter 2>: File path that will contain the results of the tool exceution \n<Parameter 3>:Mode of tool execution - [Valid values are \"Simulation\" or \"Repair\"]";		
			// No try block surrounds this check, so bad arguments are thrown out of mxMain instead
			// of being returned as -1.
			throw new Exception(errorMsg);
		}

		// Retrieve the input parameters
		String inputFile = args[0];
		String outputDir = args[1];
		String modeOfExecution = args[2];

		// Display the input parameters
		ConfigTrace.Trace("ConfigCheckerTools","Input file        : "+inputFile);
		ConfigTrace.Trace("ConfigCheckerTools","Output directory  : "+outputDir);
		ConfigTrace.Trace("ConfigCheckerTools","Mode of Execution : "+modeOfExecution);

		ConfigTrace.Trace("AlwaysTraceOut","Input file        : "+inputFile);
		ConfigTrace.Trace("AlwaysTraceOut","Output directory  : "+outputDir);
		ConfigTrace.Trace("AlwaysTraceOut","Mode of Execution : "+modeOfExecution);

		// Define the mode
		IConfigCheckerTool.CfgToolMode modeOfExec = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;
		// Any value other than "Repair", ignoring case, runs in simulation; an unknown mode is not
		// rejected.
		if("Repair".equalsIgnoreCase(modeOfExecution)){
			modeOfExec = IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE;
		}

		// The reader is opened outside any try, so a missing input file is thrown out of mxMain
		// instead of returning -1.
		BufferedReader reader = null; // file reader to read the input file

		// Retrieve the list of roots provided in input
		List<String> list_Roots = new ArrayList<String>();

		// Read the input file containing the list of roots
		reader = new BufferedReader(new FileReader(inputFile));
		String root = null;

		try {
			// Iterate over the input File
			while ((root = reader.readLine()) != null) {
				String inputRef = root.trim();

				// Skip reference if empty string
				if (inputRef.isEmpty()) {
					ConfigTrace.Trace("ConfigCheckerTools","WARNING - Input file contains empty line... Ignoring it");
				} else {
					list_Roots.add(inputRef);
				}
			}
		} catch(IOException ioe) {
			ConfigTrace.Trace("ConfigCheckerTools", "Error while reading the input file with the root references");
			ConfigTrace.Trace("ConfigCheckerTools", ioe);
			ConfigTrace.TraceOut("ConfigCheckerTools");
			return -1;
		} finally {
			reader.close();
		}

		ConfigTrace.Trace("ConfigCheckerTools", "List of roots contains : ");
		// An empty or all-blank file counts as success: 0 is returned without creating the tool or
		// touching the transaction.
		if (list_Roots.size() == 0) {
			ConfigTrace.Trace("ConfigCheckerTools", "Did not find any root in the input file!!");
			ConfigTrace.TraceOut("ConfigCheckerTools");
			ConfigTrace.TraceOut("AlwaysTraceOut");
			return 0;
			
		}

		// Display the roots
		for(String rootStr : list_Roots){
			ConfigTrace.Trace("ConfigCheckerTools",rootStr);
		}

		// The user-agent context is closed before the catch block runs, so an abort below happens
		// after the switch back.
		try ( ConfigContextUtil myUtil = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools");) {
			// Instantiate tool for the given type
			IConfigCheckerTool ReservedStateChecker = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerReservedStatus");

			// Set the inputs
			ConfigTrace.Trace("AlwaysTraceOut","Step One, read the input objects");

			ReservedStateChecker.setInputData(context,list_Roots, outputDir);
					  			  
			// Check the Transaction context is active, start a new one otherwise
			ConfigTrace.Trace("ConfigCheckerTools","Check if context is active");

			// An already active transaction is reused; a new one is started only when none is
			// running.
			boolean transactionStarted = false;
			if ( !context.isTransactionActive() ){
				ConfigTrace.Trace("ConfigCheckerTools","Start new context");
				context.start(true);
				transactionStarted = true;
			}

			// Launch the execution of the tool
			ConfigTrace.Trace("ConfigCheckerTools","Execute the tool");
			ConfigTrace.Trace("AlwaysTraceOut","Step Two, check the lock status of objects");
			ReservedStateChecker.execute(context,modeOfExec);

			// Check to commit the action of tool
			if(modeOfExec == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE){
				// we work in repair mode, commit the action of the tool
				if(context.isTransactionActive()){
					// Repair is the only mode that commits; a Simulation run leaves the
					// transaction uncommitted here.
					context.commit();
				}
			} else if (transactionStarted && context.isTransactionActive()) {
				context.abort();
			}

		} catch (Exception e) {
			ConfigTrace.Trace("ConfigCheckerTools",e);
			ConfigTrace.Trace("ConfigCheckerTools", "Error while tool execution");
			ConfigTrace.TraceOut("ConfigCheckerTools");

			// Abort the transaction
			if(context.isTransactionActive()){
				// Rolls back whatever the tool did in this transaction before reporting -1.
				context.abort();
			}
		   
			return -1;
		} finally {
			ConfigTrace.TraceOut("ConfigCheckerTools");
			ConfigTrace.TraceOut("AlwaysTraceOut");
		}
		
		// Reached only after the tool ran; the empty-input return above skips this message.
		ConfigTrace.Trace("ConfigCheckerTools", "Reserved status checker tool successfully executed!");
		return 0;
	}
}
