/*
 * Checks the instances whose physical ids are listed in an input file, passing all of them at once
 * to the "ConfigCheckerInstances" checker from ConfigCheckerToolsFactory in simulation mode. After
 * the argument and mode checks, the file is read and the checker is fed and executed inside the
 * context returned by ConfigContextUtil.switchToUserAgent. A transaction is started if none is
 * active, and it is aborted after the check when this method started it. Returns 0 on success or
 * -1 on any exception, aborting any active transaction on that path.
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

public class ConfigCheckerInstances_mxJPO {

    /**
     * Constructor
     * 
     * @param context
     * @param args
     * @throws Exception
     */
    public ConfigCheckerInstances_mxJPO(matrix.db.Context context, String[] args) throws Exception
    {
        // Use the configuration of a specific xml file
        System.setProperty( "logback.configurationFile", "logback.xml" );
    }

    /**
     * Main method
     * 
     * @param context
     *            the ENOVIA <code>Context</code> object
     * @param args
     *            the request arguments : <br>
     *            <ol start="0">
     *            <li>The input file</li>
     *            <li>The output directory</li>
     *            <li>The mode of execution, valid value is "Simulation"</li>
     *            </ol>
     * 
     * @throws Exception
     *             if the operation fails
     */
    public int mxMain(matrix.db.Context context, String[] args) throws Exception
    {
        ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");
        ConfigTrace.TraceIn("AlwaysTraceOut", "Config Checker Instances");
        // Declared before the try so that the finally block can close it on every path.
        BufferedReader br = null;
        try {
            // Step one - get the list of input parameters
            if (null == args || args.length < 3)
                throw new Exception("Please provide : \n<Parameter 1>: File with the list of physical ids of instances and "
                        + "\n<Parameter 2>: Directory path that will contain the results of the tool exceution "
                        + "\n<Parameter 3>:Mode of tool execution - [Valid value is \"Simulation\"]");

            // get input parameters
            String strInputFile = args[0];
            String strOutputDir = args[1];
            String strModeOfExec = args[2];

            ConfigTrace.Trace("ConfigCheckerTools", "Input file        : " + strInputFile);
            ConfigTrace.Trace("ConfigCheckerTools", "Output directory  : " + strOutputDir);
            ConfigTrace.Trace("ConfigCheckerTools", "Mode of Execution : " + strModeOfExec);

            ConfigTrace.Trace("AlwaysTraceOut", "Input file        : " + strInputFile);
            ConfigTrace.Trace("AlwaysTraceOut", "Output directory  : " + strOutputDir);
            ConfigTrace.Trace("AlwaysTraceOut", "Mode of Execution : " + strModeOfExec);

            // Define the execution Mode
            IConfigCheckerTool.CfgToolMode eCfgToolMode = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;
            // Only a case-insensitive "Simulation" is accepted; anything else throws before the
            // user agent switch and before the file is read.
            if ("Simulation".equalsIgnoreCase(strModeOfExec)) {
                eCfgToolMode = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;
            } else {
                throw new Exception("Unexpected mode of execution found : " + strModeOfExec + ", Expected mode : Simulation");
            }
            // File reading, input setup and execution all run within this context switch; the
            // resource is closed when the block ends, whether it completes or throws.
            try (ConfigContextUtil ctxUtil = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools")) {
                // get the list of input physical ids of instances
                List<String> lstPhysicalIds = new ArrayList<String>();
                String line = null;
                br = new BufferedReader(new FileReader(strInputFile));
                // Lines are trimmed and blank ones are skipped with a warning; for example, " id1
                // ", "" and "id2" give [id1, id2].
                while ((line = br.readLine()) != null) {
                    String strPhysicalId = line.trim();
                    if (!strPhysicalId.isEmpty()) {
                        lstPhysicalIds.add(strPhysicalId);
                    } else {
                        ConfigTrace.Trace("ConfigCheckerTools", "WARNING - Input file contains empty line... Ignoring it");
                    }
                }
                // A file with no non-blank line is an error, so the checker is never created for
                // an empty list.
                if (lstPhysicalIds.isEmpty())
                    throw new Exception("Did not find any input physical id in the input file...!");
                ConfigTrace.Trace("ConfigCheckerTools", "Input objects list : " + lstPhysicalIds.toString());
                IConfigCheckerTool configCheckerTool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerInstances");
                ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
                // The whole file is passed as one input list, however many ids it holds, with no
                // batching.
                configCheckerTool.setInputDataWithInstances(context, lstPhysicalIds, strOutputDir);
                // execute the tool
                ConfigTrace.Trace("ConfigCheckerTools", "Check if context is active");
                boolean transactionStarted = false;
                // A transaction is started only when none is active, and transactionStarted limits
                // the later abort to that transaction.
                if (!context.isTransactionActive()) {
                    ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not already active, starting new one");
                    context.start(true); // start a transaction
                    transactionStarted = true;
                }
                ConfigTrace.Trace("ConfigCheckerTools", "Execute the tool");
                ConfigTrace.Trace("AlwaysTraceOut", "Step Two, check the instances");
                // The boolean result of execute is not used here.
                configCheckerTool.execute(context, eCfgToolMode);
                // A simulation aborts the transaction it started, keeping nothing
                if (transactionStarted && context.isTransactionActive()) {
                    context.abort();
                }
            }
        } catch (Exception th) {
            ConfigTrace.Trace("ConfigCheckerTools", th);
            ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + th.getMessage());
            // This abort applies to any active transaction, including one begun before mxMain was
            // called.
            if (context.isTransactionActive())
                context.abort();
            return -1;
        } finally {
            // The reader is null when the failure happened before the file was opened.
            if (null != br)
                br.close();
            ConfigTrace.TraceOut("ConfigCheckerTools");
            ConfigTrace.TraceOut("AlwaysTraceOut");
        }
        return 0;
    }
}
