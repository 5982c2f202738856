/*
 * Computes compiled forms from a text file of ids, one per line. mxMain checks three arguments
 * (input file, output directory, mode), maps the mode text to a tool mode and loads the non-blank
 * lines. Under a user-agent context switch, it gives the ids to the "ComputeInstancesCompiledForm"
 * tool through setInputData and executes the tool inside a transaction. Repair mode commits the
 * work and simulation aborts it. It returns 0 on success and -1 after any Exception, aborting any
 * active transaction first.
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
public class ComputeInstancesCompiledForm_mxJPO {

    /** Constructor
     * @param context the ENOVIA <code>Context</code> object
     * @param args holds no arguments
     * @throws Exception if the operation fails
     */
    public ComputeInstancesCompiledForm_mxJPO(Context context, String[] args) throws Exception {
        // logback.configurationFile property used by Logback for its logging
        System.setProperty("logback.configurationFile", "logback.xml");
    }

    public int mxMain(Context iContext, String[] iArgs) throws Exception {

        // Each TraceIn here is matched by a TraceOut in the finally block, so both traces are
        // closed whether the method returns 0, returns -1 or throws.
        ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");

        ConfigTrace.TraceIn("AlwaysTraceOut", "Compute Instances compiled forms");

        // Declared before the try so the finally block can still close it when a later step fails.
        BufferedReader oBr = null;
        try {

            // Only the first three arguments are used and extra ones are ignored; fewer than three
            // throw, and the catch below returns -1.
            if (iArgs == null || iArgs.length < 3) {
                throw new Exception("Please provide : \n" + "<Parameter 1>: File with the list of physical ids" +
                        " of the root refrences and/or instances and/or effectivities and \n" +
                        "<Parameter 2>: Directory path that will contain the results of the tool exceution \n"
                        + "<Parameter 3>:Mode of tool execution - [Valid value is \"Simulation\"]");
            }

            String iInputFile = iArgs[0];
            String iOutputPath = iArgs[1];
            String iMode = iArgs[2];

            ConfigTrace.Trace("ConfigCheckerTools", "Input file       : " + iInputFile);
            ConfigTrace.Trace("ConfigCheckerTools", "Output directory : " + iOutputPath);
            ConfigTrace.Trace("ConfigCheckerTools", "Mode of Execution: " + iMode);

            ConfigTrace.Trace("AlwaysTraceOut", "Input file       : " + iInputFile);
            ConfigTrace.Trace("AlwaysTraceOut", "Output directory : " + iOutputPath);
            ConfigTrace.Trace("AlwaysTraceOut", "Mode of Execution: " + iMode);

            IConfigCheckerTool.CfgToolMode mode = null;

            // Case is ignored, so "SIMULATION" is accepted; null or any other text throws here,
            // before the input file is opened.
            if ("Simulation".equalsIgnoreCase(iMode)) {
                mode = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;
            } else if ("Repair".equalsIgnoreCase(iMode)) {
                mode = IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE;
            } else {
                throw new Exception("Unexpected mode of execution found - " +
                        iMode + ", Expected modes are \"Simulation\" or \"Repair\"");
            }

            List<String> oInputList = new ArrayList<String>();
            String sLine = null;

            oBr = new BufferedReader(new FileReader(iInputFile));
            while (null != (sLine = oBr.readLine())) {
                // Trimming first means lines holding only spaces are skipped with a warning and "
                // B2 " is stored as "B2"; duplicate ids stay in the list in file order.
                sLine = sLine.trim();
                if (!sLine.isEmpty()) {
                    oInputList.add(sLine);
                } else {
                    ConfigTrace.Trace("ConfigCheckerTools", "WARNING - Input file contains empty line... Ignoring it");
                }
            }

            // A file that is empty or holds only blank lines fails here, before any context switch
            // or transaction.
            if (oInputList.isEmpty()) {
                throw new Exception("Did not find any input physical id in the input file...!");
            }

            ConfigTrace.Trace("ConfigCheckerTools", "Input objects list - " + oInputList.toString());

            // The switched context is kept for the tool setup, execution and the commit or abort,
            // and is closed as this block exits.
            try(ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(iContext, "ConfigCheckerTools")) {

                /* get the ConfigCheckerTool */
                IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool(
                        "ComputeInstancesCompiledForm");

                ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
                // Uses the plain setInputData call, which runs before the transaction check, so
                // only a transaction the caller already opened is in effect for it.
                tool.setInputData(iContext, oInputList, iOutputPath);

                ConfigTrace.Trace("ConfigCheckerTools", "Check if context is active");
                // Remembers whether this method opened the transaction, so the abort below touches
                // only a transaction it started itself.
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

                // A Repair run commits any active transaction, one the caller opened as well as
                // one started above.
                if (mode == IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE && iContext.isTransactionActive()) {
                    ConfigTrace.Trace("ConfigCheckerTools", "Committing the context");
                    iContext.commit();
                } else if (bTransactionStarted && iContext.isTransactionActive()) {
                    // a simulation aborts the transaction it started, keeping nothing
                    iContext.abort();
                }
            }
        } catch (Exception oEx) {

            // The exception is traced first, then its message on a separate error line.
            ConfigTrace.Trace("ConfigCheckerTools", oEx);
            ConfigTrace.Trace("ConfigCheckerTools", "ERROR - " + oEx.getMessage());

            // Any active transaction is aborted on failure, including one the caller opened before
            // mxMain ran.
            if (iContext.isTransactionActive()) {
                iContext.abort();
            }
            return -1;

        } finally {
            // The reader stays null when the failure came before the file was opened, for example
            // on too few arguments or an unknown mode.
            if (null != oBr) {
                oBr.close();
            }
            ConfigTrace.TraceOut("ConfigCheckerTools");
            ConfigTrace.TraceOut("AlwaysTraceOut");
        }

        return 0;
    }
}
