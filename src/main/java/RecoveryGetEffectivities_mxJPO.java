/*
 * Runs the RecoveryGetEffectivities checker tool as a command-line program. mxMain checks three
 * arguments and reads physical ids, one per line, from the input file. It passes them with the
 * output directory to the tool, then executes the tool in simulation mode. A transaction is
 * started only if none is active, and one started here is aborted afterwards. A caught failure is
 * traced, aborts any active transaction and returns -1; success returns 0.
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

public class RecoveryGetEffectivities_mxJPO 
{
	/**
	 * Sets the process-wide system property that logback reads to find its configuration file;
	 * context and args are not used.
	 */
	public RecoveryGetEffectivities_mxJPO (Context context, String[] args) throws Exception
	{
       		System.setProperty("logback.configurationFile", "logback.xml");
    }

	public int mxMain(Context context, String[] args)throws Exception 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");
		ConfigTrace.TraceIn("AlwaysTraceOut", "Recovery Get Effectivities");

		// Declared outside the try so the finally block can close it; it stays null when the run
		// fails before the file is opened.
		BufferedReader reader = null; // file reader to read the input file

		try
		{
			// Check the parameters validity
			if ((null == args) || (args.length < 3) )
			{
				// Thrown for null or fewer than three arguments; any arguments after the third are
				// ignored.
				String errorMsg = "Please provide : \n<Parameter 1>: File with the list of physical ids of instances and \n<Parameter 2>: Directory path that will contain the results of the tool execution \n<Parameter 3>:Mode of tool execution - [Valid value is \"Simulation\"]";		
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
   	    	IConfigCheckerTool.CfgToolMode tMode = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;
			// The comparison ignores case, so "simulation" passes while "Repair" throws; tMode
			// therefore always stays simulation mode.
			if(!"Simulation".equalsIgnoreCase(modeOfExecution)){
				String errorMsg = "Unexpected mode of execution found : "+modeOfExecution+", Expected mode : Simulation";
				throw new Exception(errorMsg);
			}
		   
			// Retrieve the list of instances (physical ids) provided in input
			try ( ConfigContextUtil myUtil = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools");) {
				List<String> inputListInstancePIDs = new ArrayList<String>();

				// Read the input file
				reader = new BufferedReader(new FileReader(inputFile));
				String line = null;
				   
				// Iterate over the input file
				while ((line = reader.readLine()) != null) {
					// Trimming turns "  A  " into "A" and makes a whitespace-only line empty;
					// repeated ids are kept in order.
					String inputInstancePID = line.trim();

					// Skip instance if empty string
					if (inputInstancePID.isEmpty()) {
						ConfigTrace.Trace("ConfigCheckerTools","WARNING - Input file contains empty line... Ignoring it");
					} else {
						inputListInstancePIDs.add(inputInstancePID);
					}
				}

				// Check input file is not empty
				if (inputListInstancePIDs.isEmpty()) {
					// Reached when the file has no lines or only blank ones; the catch block then
					// returns -1.
					String errorMsg = "Did not find any input physical id in the input file...!";
					throw new Exception(errorMsg);
				}

				ConfigTrace.Trace("ConfigCheckerTools","Input objects list : "+inputListInstancePIDs.toString());
				ConfigTrace.Trace("AlwaysTraceOut","Step One, read the input objects");

				IConfigCheckerTool toolInst = ConfigCheckerToolsFactory.getConfigCheckerTool("RecoveryGetEffectivities");
				toolInst.setInputDataWithInstances(context,inputListInstancePIDs,outputDir);
				  
				// Check the Transaction context is active
				ConfigTrace.Trace("ConfigCheckerTools","Check if context is active");

				boolean transactionStarted = false;
				// A transaction the caller already opened is reused; transactionStarted records
				// whether this method opened one and so must end it.
				if ( !context.isTransactionActive() ){
					ConfigTrace.Trace("ConfigCheckerTools","The transaction is not already active, starting new one");
					context.start(true);
					transactionStarted = true;
				}

				// Launch the execution of the tool
				ConfigTrace.Trace("ConfigCheckerTools","Execute the tool");
				ConfigTrace.Trace("AlwaysTraceOut","Step Two, use the information to retrieve the effectivities in XML format");
				toolInst.execute(context,tMode);
				// A simulation aborts the transaction it started, keeping nothing
				if (transactionStarted && context.isTransactionActive()) {
					// On success, a transaction owned by the caller is left active and untouched.
					context.abort();
				}
			}
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigCheckerTools", e);
			ConfigTrace.Trace("ConfigCheckerTools","ERROR : "+e.getMessage());

			// Abort the transaction
			if(context.isTransactionActive()){
				// This aborts whichever transaction is active, including one the caller had
				// opened.
				context.abort();
			}
		   
			return -1;
		} finally {
			// close the opened input file
			if (null != reader) reader.close();
			// The trace scopes close in the reverse order of the two TraceIn calls at the top.
			ConfigTrace.TraceOut("AlwaysTraceOut");
			ConfigTrace.TraceOut("ConfigCheckerTools");
		}
		return 0;
	}
}
