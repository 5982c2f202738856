/*
 * Displays the content of the Models whose physical ids are listed in a text file, using the
 * ConfigCheckerModel tool in simulation mode. mxMain checks the three arguments, reads the ids and
 * switches to the user agent context. It then sets the tool's input and output directory and
 * executes the tool inside a transaction. A transaction opened here is aborted after the run. On
 * an exception in the main block the active transaction is aborted and -1 is returned, while 0
 * means the tool finished.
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

/**
 * The main program to display the content of the input Models
 *
 */
public class ModelChecker_mxJPO {

	
	/**
	 * Sets the logback configuration file
	 * 
	 * @param context
	 * @param args
	 * @throws Exception
	 */
	public ModelChecker_mxJPO( Context context , String[] args ) throws Exception {
		// The property is JVM-wide, so every component in the same process sees it.
		System.setProperty( "logback.configurationFile", "logback.xml" );
	}
	
	/**
	 * 
	 * @param context
	 * @param args
	 * @throws Exception
	 */
	public int mxMain( Context context , String[] args ) throws Exception
	{
		// The trace scopes opened here are closed in the finally block once the reader is closed.
		ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");

		// Activate the tracing with minimal traces
		ConfigTrace.TraceIn("AlwaysTraceOut", "Model Checker");

		BufferedReader reader = null;

		try
		{
			// A null array or fewer than three arguments goes to the catch block as the usage text
			// and returns -1; extra arguments are ignored.
			if ( args == null || args.length < 3)
			{
				throw new Exception("Please provide: \n<Parameter 1>: File with the list of physical ids of the Models and \n<Parameter 2>: Directory path that will contain the results of the tool exceution \n<Parameter 3>:Mode of tool execution - [Valid value is \"Simulation\"]");
			}

			String rootFile = args[0];
			String resultDir = args[1];
			String executionMode = args[2];

			ConfigTrace.Trace("ConfigCheckerTools", "Input file        : " + rootFile);
			ConfigTrace.Trace("ConfigCheckerTools", "Output directory  : " + resultDir);
			ConfigTrace.Trace("ConfigCheckerTools", "Mode of Execution : " + executionMode);

			ConfigTrace.Trace("AlwaysTraceOut", "Input file        : " + rootFile);
			ConfigTrace.Trace("AlwaysTraceOut", "Output directory  : " + resultDir);
			ConfigTrace.Trace("AlwaysTraceOut", "Mode of Execution : " + executionMode);

			// Only the simulation mode is supported
			IConfigCheckerTool.CfgToolMode toolMode = null;
			
			// The check is case-insensitive and accepts only Simulation, so Repair or a null third
			// argument ends in the error branch.
			if ("Simulation".equalsIgnoreCase(executionMode)) {
				toolMode = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;
			} else {
				throw new Exception("Unexpected mode of execution found : " + executionMode + ", " +
										"Expected mode : Simulation");
			}

			List<String> pids = new ArrayList<>();
			// The reader is closed in the finally block on success and on failure alike.
			reader = new BufferedReader( new FileReader( rootFile ) );

			String line = null;

			// Read the input file
			while ( (line = reader.readLine() ) != null )
			{
				// Blank and whitespace-only lines are skipped with a warning, and repeated ids
				// stay in the list as read.
				line = line.trim();
				if ( ! line.isEmpty() )
				{
					pids.add(line);
				}
				else
				{
					ConfigTrace.Trace("ConfigCheckerTools", "WARNING - The input file contains empty line... Ignoring it");
				}
			}

			// An input file with no ids stops here before any transaction is opened.
			if( pids.isEmpty() )
			{
				throw new Exception("Did not find any input physical id in the input file...!");
			}

			ConfigTrace.Trace("ConfigCheckerTools", "Input objects list : " + pids.toString());

			// The user agent switch ends with this block, so its close runs before the outer catch
			// aborts the transaction.
			try( ConfigContextUtil cfgCtxUtil = ConfigContextUtil.switchToUserAgent( context , "ConfigCheckerTools" ) )
			{
				// Execute the tool
				IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerModel");

				ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects" );

				tool.setInputData( context , pids , resultDir );

				ConfigTrace.Trace("ConfigCheckerTools", "Check if the context is active" );

				// Start a transaction if none is active
				boolean transactionStarted = false;
				// An existing transaction is reused, and only one started here is aborted after
				// execution.
				if( ! context.isTransactionActive() )
				{
					ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not already active, starting new one" );
					context.start(true);
					transactionStarted = true;
				}

				ConfigTrace.Trace("ConfigCheckerTools", "Execute the tool");

				ConfigTrace.Trace("AlwaysTraceOut", "Step Two, display the content of Models" );

				tool.execute( context , toolMode );

				// A simulation aborts the transaction it started, keeping nothing
				if( transactionStarted && context.isTransactionActive() )
				{
					context.abort();
				}
			}
		}
		catch (Exception exp)
		{
			ConfigTrace.Trace("ConfigCheckerTools", exp);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + exp.getMessage());
			// This abort also covers a transaction the caller opened, not just one started by this
			// method.
			if ( context.isTransactionActive() )
			{
				context.abort();
			}
			// The error is logged and reported as -1 instead of being thrown on to the caller.
			return -1;
		}
		finally
		{
			if ( reader != null )
			{
				reader.close();
			}

			ConfigTrace.TraceOut("ConfigCheckerTools");
			ConfigTrace.TraceOut("AlwaysTraceOut");
		}

		return 0;
	}
}
