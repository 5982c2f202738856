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

/**
 * Batch entry point that reads "pid-domain-XML" lines and hands the ids and XMLs to the
 * RecoverySetEffectivities tool. Returns 0 on success and -1 on any error caught below.
 */
public class RecoverySetEffectivities_mxJPO 
{
	public RecoverySetEffectivities_mxJPO (Context context, String[] args) throws Exception
	{
       		// System properties are JVM-wide, so this setting also reaches any other code in the
       		// same process that reads it.
       		System.setProperty("logback.configurationFile", "logback.xml");
    }

	public int mxMain(Context context, String[] args)throws Exception 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");
		ConfigTrace.TraceIn("AlwaysTraceOut", "Recovery Set Effectivities");

		BufferedReader reader = null; // file reader to read the input file

		try
		{
			// Check the parameters validity
			if ((null == args) || (args.length < 3) )
			{
				String errorMsg = "Please provide : \n<Parameter 1>: File with the list of physical ids of instances with their XMLs to set and \n<Parameter 2>: Directory path that will contain the results of the tool execution\n<Parameter 3>:Mode of tool execution - [Valid value is \"Simulation\" or \"Repair\"]";		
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
			// Both modes match ignoring case, and anything else fails before the input file is
			// read. Only "Repair" switches to CFG_REPAIR_MODE.
			if(!("Simulation".equalsIgnoreCase(modeOfExecution))&&!("Repair".equalsIgnoreCase(modeOfExecution))){
				String errorMsg = "Unexpected mode of execution found : "+modeOfExecution+", Expected mode : Simulation or Repair";
				throw new Exception(errorMsg);
			}else{
				if("Repair".equalsIgnoreCase(modeOfExecution)){
					tMode = IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE;
				}
			}
			
			// Retrieve the list of instances (physical ids) provided in input with their XML to set
			try ( ConfigContextUtil myUtil = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools");) {

				// Instantiates the tool
				IConfigCheckerTool toolInst = ConfigCheckerToolsFactory.getConfigCheckerTool("RecoverySetEffectivities");

				List<String> inputListInstancePIDs = new ArrayList<String>();
				HashMap<String, String> hm_EvolutionXmls = new HashMap<String,String>();
				HashMap<String, String> hm_VariantXmls = new HashMap<String,String>();

				// Read the input file
				reader = new BufferedReader(new FileReader(inputFile));
				String line = null;

				// Iterate over the input file
				while ((line = reader.readLine()) != null) {
					// Trimming applies to the whole line, so spaces around a "-" stay inside the
					// pid or the domain.
					String inputInformation = line.trim();

					// Skip line if empty string
					if (inputInformation.isEmpty()) {
						ConfigTrace.Trace("ConfigCheckerTools","WARNING - Input file contains empty line... Ignoring it");
					} else {
						ConfigTrace.Trace("ConfigCheckerTools","line : "+inputInformation);
						
						// Extract the instance physical id (value prior to the first "-")
						int dashIndex= inputInformation.indexOf("-");
						// A line with no "-" makes indexOf return -1, so substring throws and the
						// run ends with -1.
						String inputInstancePID = inputInformation.substring(0,dashIndex); 
						ConfigTrace.Trace("ConfigCheckerTools","  instancePID : "+inputInstancePID);
						
						// keep the rest of the line after the instance id
						inputInformation = inputInformation.substring(dashIndex+1);
						
						// Extract the domain of the effectivity, either Variant or Evolution
						dashIndex = inputInformation.indexOf("-");
						String effectivityDomain = inputInformation.substring(0,dashIndex);
						ConfigTrace.Trace("ConfigCheckerTools","  domain      : "+effectivityDomain);
						
						// the remaining part is the XML to set
						inputInformation = inputInformation.substring(dashIndex+1);
						ConfigTrace.Trace("ConfigCheckerTools","  XML         : "+inputInformation);

						// Add Pid and keep the XML according to its domain
						inputListInstancePIDs.add(inputInstancePID);
						// Domain match is exact and case-sensitive. Any other domain, e.g. "
						// Variant", leaves the pid in the list with no XML. A pid repeated in the
						// same domain appears twice in the list, but only its last XML is kept.
						if (effectivityDomain != null && effectivityDomain.equals("Evolution")) {
							hm_EvolutionXmls.put(inputInstancePID,inputInformation);
						} else if (effectivityDomain != null && effectivityDomain.equals("Variant")) {
							hm_VariantXmls.put(inputInstancePID,inputInformation);
						}
					}
				}

				// Check input list is not empty
				if (inputListInstancePIDs.isEmpty()) {
					String errorMsg = "Did not find any input physical id in the input file...!";
					throw new Exception(errorMsg);
				}

				ConfigTrace.Trace("AlwaysTraceOut","Step One, read the input objects");

				toolInst.setInputDataForSetEffectivityRecovery(context,outputDir,inputListInstancePIDs,hm_EvolutionXmls,hm_VariantXmls);

				// Check the Transaction context is active
				ConfigTrace.Trace("ConfigCheckerTools","Check if context is active");

				// An already active transaction is reused; a new one is started only when none is
				// running.
				boolean transactionStarted = false;
				if ( !context.isTransactionActive() ){
					ConfigTrace.Trace("ConfigCheckerTools","The transaction is not already active, starting new one");
					context.start(true);
					transactionStarted = true;
				}

				// Launch the execution of the tool
				ConfigTrace.Trace("ConfigCheckerTools","Execute the tool");
				ConfigTrace.Trace("AlwaysTraceOut","Step Two, use the information to set the effectivities in XML format");
				toolInst.execute(context,tMode);

				// Repair commits; a simulation aborts the transaction it started, keeping nothing
				if (tMode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE && context.isTransactionActive()) {
					ConfigTrace.Trace("ConfigCheckerTools","Committing the context");
					context.commit();
				} else if (transactionStarted && context.isTransactionActive()) {
					context.abort();
				}
			}
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigCheckerTools", e);
			ConfigTrace.Trace("ConfigCheckerTools","ERROR : "+e.getMessage());

			// Abort the transaction
			if(context.isTransactionActive()){
				context.abort();
			}
		   
			return -1;
		} finally {
			// close the opened input file
			if (null != reader) reader.close();
			ConfigTrace.TraceOut("AlwaysTraceOut");
			ConfigTrace.TraceOut("ConfigCheckerTools");
		}
		return 0;
	}
}
