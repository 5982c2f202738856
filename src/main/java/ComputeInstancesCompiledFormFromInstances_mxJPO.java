/*
 * Computes compiled forms for instances whose ids are listed in a text file, one id per line.
 * mxMain checks three arguments (input file, output directory, mode), maps the mode text to a tool
 * mode and collects the non-blank lines. Under a user-agent context switch, it passes the ids to
 * the "ComputeInstancesCompiledForm" tool through setInputDataWithInstances and then executes the
 * tool inside a transaction. Repair mode commits and simulation discards its work. It returns 0 on
 * success and -1 after any Exception, aborting any active transaction first.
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
 *
 * Compute Compiled Forms for Instances
 * 
 */
public class ComputeInstancesCompiledFormFromInstances_mxJPO {

    /** Constructor
     * @param context the ENOVIA <code>Context</code> object
     * @param args holds no arguments
     * @throws Exception if the operation fails
     */
    public ComputeInstancesCompiledFormFromInstances_mxJPO(Context context, String[] args) throws Exception {
        // logback.configurationFile property used by Logback for its logging
        System.setProperty("logback.configurationFile", "logback.xml");
    }

    public int mxMain(Context iContext, String[] iArgs) throws Exception {

        // The two TraceIn calls are closed by the TraceOut calls in the finally block, so both
        // traces end on every exit path, the -1 return included.
        ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");

        ConfigTrace.TraceIn("AlwaysTraceOut", "Compute Instances compiled forms from Instances");

        // Kept outside the try so the finally block can close the file even when reading or the
        // tool fails.
        BufferedReader oBr = null;
        try {

            // Only three arguments are read, so any extra ones are ignored; too few throw, and the
            // catch below maps that to -1.
            if (iArgs == null || iArgs.length < 3) {
                throw new Exception("Please provide: \n" + "<Parameter 1>: File with the list of physical ids" +
                        " of the instances and \n" +
                        "<Parameter 2>: Directory path that will contain the results of the tool exceution \n"
                        + "<Parameter 3>:Mode of tool execution - [Valid value is \"Simulation\" or \"Repair\"]");
            }

            String iInputFile = iArgs[0];
            String iOutputPath = iArgs[1];
            String iMode = iArgs[2];

            ConfigTrace.Trace("ConfigCheckerTools", "Input file        : " + iInputFile);
            ConfigTrace.Trace("ConfigCheckerTools", "Output directory  : " + iOutputPath);
            ConfigTrace.Trace("ConfigCheckerTools", "Mode of Execution : " + iMode);

            ConfigTrace.Trace("AlwaysTraceOut", "Input file        : " + iInputFile);
            ConfigTrace.Trace("AlwaysTraceOut", "Output directory  : " + iOutputPath);
            ConfigTrace.Trace("AlwaysTraceOut", "Mode of Execution : " + iMode);

            IConfigCheckerTool.CfgToolMode mode = null;

            // The comparison ignores case, so "repair" works as well as "Repair"; a null or
            // unknown mode falls to the else branch and throws before the input file is opened.
            if ("Simulation".equalsIgnoreCase(iMode)) {
                mode = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;
            } else if ("Repair".equalsIgnoreCase(iMode)) {
                mode = IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE;
            } else {
                throw new Exception("Unexpected mode of execution found : " + iMode +
                        ", expected modes are \"Simulation\" or \"Repair\"");
            }

            List<String> oInputList = new ArrayList<String>();
            String sLine = null;

            oBr = new BufferedReader(new FileReader(iInputFile));
            while (null != (sLine = oBr.readLine())) {
                // Trimming comes before the blank test, so whitespace-only lines are skipped with
                // a warning and " A1 " is kept as "A1"; duplicates are not removed.
                sLine = sLine.trim();
                if (!sLine.isEmpty()) {
                    oInputList.add(sLine);
                } else {
                    ConfigTrace.Trace("ConfigCheckerTools", "WARNING - Input file contains empty line... Ignoring it");
                }
            }

            // A file with no usable line stops the run here, before the context switch and before
            // any transaction is opened.
            if (oInputList.isEmpty()) {
                throw new Exception("Did not find any input physical id in the input file...!");
            }

            ConfigTrace.Trace("ConfigCheckerTools", "Input objects list : " + oInputList.toString());

            // The switched context stays open through tool setup, execution and the commit or
            // abort, and is closed when this block ends.
            try(ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(iContext, "ConfigCheckerTools")) {

                /* get the ConfigCheckerTool */
                IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool(
                        "ComputeInstancesCompiledForm");

                ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
                // This is the instance-based input call; it runs before the transaction check, so
                // only a transaction the caller already opened is in effect here.
                tool.setInputDataWithInstances(iContext, oInputList, iOutputPath);

                ConfigTrace.Trace("ConfigCheckerTools", "Check if context is active");
                // Tracks whether this method opened the transaction, so a simulation aborts only
                // its own transaction and never one the caller owns.
                boolean bTransactionStarted = false;
                if (!iContext.isTransactionActive()) {
                    ConfigTrace.Trace("ConfigCheckerTools", "The transaction is not already active, starting new one");
                    iContext.start(true);
                    bTransactionStarted = true;
                }

                /*====================	Execution	===========================*/
                ConfigTrace.Trace("ConfigCheckerTools", "Execute the tool");
                ConfigTrace.Trace("AlwaysTraceOut", "Step Two, compute the compiled forms");
                tool.execute(iContext, mode);

                // In Repair mode the commit runs whenever a transaction is active, so it also
                // commits a transaction the caller had opened, not only one started above.
                if (mode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE && iContext.isTransactionActive()) {
                    ConfigTrace.Trace("ConfigCheckerTools", "Committing the context");
                    iContext.commit();
                } else if (bTransactionStarted && iContext.isTransactionActive()) {
                    // a simulation aborts the transaction it started, keeping nothing
                    iContext.abort();
                }
            }
        } catch (Exception oEx) {
            // Unlike the traced messages, the stack trace goes to standard error.
            oEx.printStackTrace();
            ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + oEx.getMessage());

            // Any active transaction is aborted on failure, whether this method or the caller
            // started it.
            if (iContext.isTransactionActive()) {
                iContext.abort();
            }
            return -1;

        } finally {
            // The reader is null when the failure came before the file was opened, such as on a
            // bad argument or an unknown mode.
            if (null != oBr) {
                oBr.close();
            }
            ConfigTrace.TraceOut("ConfigCheckerTools");
            ConfigTrace.TraceOut("AlwaysTraceOut");
        }

        // Reached only when no exception was thrown, because the catch returns -1 first.
        return 0;
    }
}
