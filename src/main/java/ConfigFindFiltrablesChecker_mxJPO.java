import com.dassault_systemes.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.util.ConfigContextUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * The main program to find the filterable instances, either from a file of physical ids or from an instance type
 *
 */
public class ConfigFindFiltrablesChecker_mxJPO {

	/**
	 * Sets the logback configuration file
	 * 
	 * @param context
	 * @param args
	 * @throws Exception
	 */
	public ConfigFindFiltrablesChecker_mxJPO( Context context , String[] args ) throws Exception {
		// Logback reads this property only when it first initializes, so it takes effect only if
		// logging has not started yet in this JVM.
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
		// Both trace scopes opened here are closed in the finally block, so every exit path
		// balances them.
		ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");

		// Activate the tracing with minimal traces
		ConfigTrace.TraceIn("AlwaysTraceOut", "Find Filterables");

		try
		{
			// Two arguments select the file mode and three select the type mode. Null or any other
			// count fails before anything is read.
			if ( args == null || args.length != 2 && args.length != 3)
			{
				throw new Exception("Please provide : \n<Parameter 1> : The type of instances to check or a file containing instance physical ids,\n" +
						"<Parameter 2> : Directory path that will contain the results of the tool execution \n" +
						"<Parameter 3> : Number of objects to manage at a time if the input is a type of instances");
			}

			if ( args.length == 2 )
			{
				// Here args[0] is read as a file path. In the type mode below, it is read as a
				// relationship type.
				processFromFile( context, args );
			}
			else if ( args.length == 3 )
			{
				processFromType( context, args );
			}
		}
		catch (Exception exp)
		{
			// Any failure is traced and turned into the return code -1. Success returns 0.
			ConfigTrace.Trace("ConfigCheckerTools", exp);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + exp.getMessage());
			return -1;
		}
		finally
		{
			ConfigTrace.TraceOut("ConfigCheckerTools" );
			ConfigTrace.TraceOut("AlwaysTraceOut");
		}

		return 0;
	}
	
	/**
	 * 
	 * @param context
	 * @param args
	 * @throws Exception
	 */
	private void processFromFile( Context context , String[] args ) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "processFromFile" );

		// Declared outside the try so the finally block can close it even when reading fails.
		BufferedReader reader = null;

		try
		{
			String filePath = args[0];
			String resultDir = args[1];

			ConfigTrace.Trace("ConfigCheckerTools", "Input file       : " + filePath);
			ConfigTrace.Trace("ConfigCheckerTools", "Output directory : " + resultDir);

			ConfigTrace.Trace("AlwaysTraceOut", "Input file       : " + filePath);
			ConfigTrace.Trace("AlwaysTraceOut", "Output directory : " + resultDir);

			// The tool always runs in simulation mode
			IConfigCheckerTool.CfgToolMode toolMode = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;

			// Switch to the user agent context
			try( ConfigContextUtil cfgctx = ConfigContextUtil.switchToUserAgent(context , "ConfigCheckerTools" ) )
			{
				List<String> pids = new ArrayList<>();
				reader = new BufferedReader( new FileReader( filePath ) );

				String line = null;

				// Read the input file, ignore the empty lines
				while ( (line = reader.readLine() ) != null )
				{
					// Lines are trimmed, so blank and whitespace-only lines are skipped with a
					// warning. Duplicate ids are kept as given.
					line = line.trim();
					if ( ! line.isEmpty() )
					{
						pids.add(line);
					}
					else
					{
						ConfigTrace.Trace("ConfigCheckerTools", "WARNING - Input file contains empty line... Ignoring it");
					}
				}

				// A file with no ids stops here, before the tool is created or a transaction is
				// started.
				if( pids.isEmpty() )
				{
					throw new Exception("Did not find any input physical id in the input file...!");
				}

				ConfigTrace.Trace("ConfigCheckerTools", "Input objects list : " + pids.toString());

				// Execute the tool
				IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigFindFiltrablesChecker");

				ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects" );

				tool.setInputDataWithInstances(context, pids, resultDir );

				HashMap<String,String> extras = new HashMap<>();
				// The "Input" entry records where the ids came from. The type mode puts the
				// instance type under the same key.
				extras.put("Input","Input file containing physical ids : " + filePath );
				tool.setMiscData(extras);

				ConfigTrace.Trace("ConfigCheckerTools", "Check if context is active" );

				// Start a transaction if none is active
				boolean transactionStarted = false;
				if( ! context.isTransactionActive() )
				{
					ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not already active, starting new one" );
					context.start(true);
					transactionStarted = true;
				}

				ConfigTrace.Trace("ConfigCheckerTools", "Execute the tool");

				ConfigTrace.Trace("AlwaysTraceOut", "Step Two, print out the filterables" );
				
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
			// Any active transaction is aborted here, including one the caller opened, and the
			// error is handed on.
			if( context.isTransactionActive() )
			{
				context.abort();
			}
			throw exp;
		}
		finally
		{
			if( reader != null )
			{
				reader.close();
			}

			ConfigTrace.TraceOut("ConfigCheckerTools");
		}
	}
	
	/**
	 * Queries the relationships of the given type and keeps only the ones satisfying the interface or attribute filter.
	 * The matching instances are processed in batches of the given size.
	 * An instance having both the interface and the attribute filter is added once.
	 * 
	 * @param context
	 * @param args
	 * @throws Exception
	 */
	private void processFromType( Context context , String[] args ) throws Exception
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "processFromType");

		try
		{
			// args[2] is the batch size.
			String type = args[0];
			String resultDir = args[1];
			String nbObjsPerBatchStr = args[2];

			ConfigTrace.Trace("ConfigCheckerTools", "Type of instances : " + type);
			ConfigTrace.Trace("ConfigCheckerTools", "Output directory  : " + resultDir);
			ConfigTrace.Trace("ConfigCheckerTools", "Number of objects : " + nbObjsPerBatchStr);

			ConfigTrace.Trace("AlwaysTraceOut", "Type of instances : " + type);
			ConfigTrace.Trace("AlwaysTraceOut", "Output directory  : " + resultDir);
			ConfigTrace.Trace("AlwaysTraceOut", "Number of objects : " + nbObjsPerBatchStr);

			// Switch to the user agent context
			try( ConfigContextUtil cfgctx = ConfigContextUtil.switchToUserAgent(context , "ConfigCheckerTools" ) )
			{
				// Query the input type 
				RelationshipQuery query = new RelationshipQuery();

				ConfigTrace.Trace("ConfigCheckerTools", "Type to check : " + type);

				query.setRelationshipType(type);

				// Each select string must match the key passed to getSelectData below.
				StringList selects = new StringList();
				selects.add("physicalid");
				selects.add("interface[Effectivity Framework]");
				selects.add("attribute[PLMInstance.V_hasConfigEffectivity]");

				
				// The transaction is started before the iterator opens, so the query and every
				// batch run in the same transaction.
				boolean transactionStarted = false;
				if( ! context.isTransactionActive() )
				{
					ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not already active, starting new one" );
					context.start(true);
					transactionStarted = true;
				}

				RelationshipQueryIterator rqi = null ;
				
				try
				{
					// Get the batch size
					int nbObjsPerBatch = new Integer( nbObjsPerBatchStr );
					
					boolean processed = false;
					
					// Create a common map of 'Extras' parameters to be exported as part of first line of all generated CSV reports 
					HashMap<String,String> extras = new HashMap<>();
					extras.put("Input", "Instance type : " + type );
					
					List<String> pids = new ArrayList<>();						
					
					rqi = query.getIterator(context, selects, (short)1, null, false );
					
					while( rqi.hasNext() )
					{
						RelationshipWithSelect rws = rqi.next();
						
						String pid =  rws.getSelectData("physicalid");
						String hasInterface = rws.getSelectData("interface[Effectivity Framework]");
						String hasAttribute = rws.getSelectData("attribute[PLMInstance.V_hasConfigEffectivity]");

						// Only the text TRUE, in any case, counts as set.
						if( hasInterface != null && ! hasInterface.isEmpty() && hasInterface.equalsIgnoreCase("TRUE") )
						{
							pids.add(pid);
						}
						else if( hasAttribute != null && ! hasAttribute.isEmpty() && hasAttribute.equalsIgnoreCase("TRUE") )
						{
							pids.add(pid);
						}
						
						if( pids.size() >= nbObjsPerBatch )
						{
							// A new tool is created for every batch, so each run gets only its own
							// ids.
							IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigFindFiltrablesChecker");
							// Set input and misc datas
							tool.setInputDataWithInstances(context, pids, resultDir);
							tool.setMiscData(extras);
							
							// Execute the tool in simulation mode
							tool.execute(context, IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE);
							
							// Prepare for the next iteration
							pids.clear();
							
							// This records that at least one batch ran, so the final step below
							// can skip an empty run.
							processed = true;
						}
					}
					
					// Process the remaining instances, or run once with an empty list if nothing was processed
					if( pids.size() > 0 || ( ! processed && pids.size() == 0 ) )
					{
						IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigFindFiltrablesChecker");

						ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects" );

						tool.setInputDataWithInstances(context, pids, resultDir );

						tool.setMiscData(extras);

						ConfigTrace.Trace("AlwaysTraceOut", "Step Two, print out the filterables" );
					
						tool.execute( context , IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE );
					
						pids.clear();
					}
				}
				catch ( Exception exp )
				{
					query.close(context);
					throw exp;
				}
				finally
				{
					// The iterator is closed before the query it came from.
					if(null != rqi) {
						rqi.close();
					}
					query.close(context);
				}
				
				// A simulation aborts the transaction it started, keeping nothing
				if( transactionStarted && context.isTransactionActive() )
				{
					context.abort();
				}
			}
		}
		catch (Exception exp)
		{
			// Any active transaction is aborted here, including one the caller opened, and the
			// error is handed on.
			if( context.isTransactionActive() )
			{
				context.abort();
			}
			throw exp;
		}
		finally
		{
			ConfigTrace.TraceOut("ConfigCheckerTools");
		}
	}
}
