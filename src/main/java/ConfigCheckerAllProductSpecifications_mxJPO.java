/*
 * Checks every Product Configuration that is derived from another one, without an input file.
 * mxMain reads the output directory, mode and batch size, then queries all "Product Configuration"
 * objects under a user-agent context. It keeps the physical ids of those whose "to[Derived From]"
 * select is TRUE. Those ids are cut into batches of the given size, and each batch is passed to a
 * "ConfigCheckerProductConfiguration" tool, set up and executed in turn. No transaction is
 * started, committed or aborted here. It returns 0 on success and -1 after any Exception.
 */
import com.dassault_systemes.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.util.ConfigContextUtil;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;

/**
 *
 * Checks all derived Product Configurations, a given number of objects at a time.
 * 
 */
public class ConfigCheckerAllProductSpecifications_mxJPO {

    public ConfigCheckerAllProductSpecifications_mxJPO(Context context, String[] args) throws Exception {
        // logback.configurationFile property used by Logback for its logging
        System.setProperty("logback.configurationFile", "logback.xml");
    }

    public int mxMain(Context iContext, String[] iArgs) throws Exception {

        // Both traces are closed by the TraceOut calls in the finally block, on success and on
        // failure alike.
        ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");

        ConfigTrace.TraceIn("AlwaysTraceOut", "Config Checker All Product Specifications");

        try {

            // The argument order differs from the file-based tools: output directory first, then
            // mode, then batch size; fewer than three arguments throw and end in -1.
            if (iArgs == null || iArgs.length < 3) {
                throw new Exception("Please provide : \n"
                        + "<Parameter 1> : Directory path that will contain the results of the tool execution \n"
                        + "<Parameter 2> : Mode of tool execution - [Valid value is \"Simulation\" or \"Repair\"] \n"
                        + "<Parameter 3> : Number of objects to manage at a time \n"
                        + "<Parameter");
            }

            String iOutputPath = iArgs[0];
            String iMode = iArgs[1];
            String iNbrInputObjects = iArgs[2];

            ConfigTrace.Trace("ConfigCheckerTools", "Output directory    : " + iOutputPath);
            ConfigTrace.Trace("ConfigCheckerTools", "Mode of Execution   : " + iMode);
            ConfigTrace.Trace("ConfigCheckerTools", "Number of objects   : " + iNbrInputObjects);

            ConfigTrace.Trace("AlwaysTraceOut", "Output directory    : " + iOutputPath);
            ConfigTrace.Trace("AlwaysTraceOut", "Mode of Execution   : " + iMode);
            ConfigTrace.Trace("AlwaysTraceOut", "Number of objects   : " + iNbrInputObjects);

            IConfigCheckerTool.CfgToolMode mode = null;

            // Repair is assumed first and replaced unless the text matches "Repair" ignoring case,
            // so a null, misspelled or unknown mode runs as a simulation instead of failing.
            mode = IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE;

            if (!"Repair".equalsIgnoreCase(iMode)) {
                mode = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;
            }

            try(ConfigContextUtil contextUtil = ConfigContextUtil.switchToUserAgent(iContext, "ConfigCheckerTools")) {

                Query oMainQuery = new Query();
                oMainQuery.setBusinessObjectType("Product Configuration");

                // Both values are selected with each object, so the filter below needs no further
                // call per object.
                StringList oStrList = new StringList();
                oStrList.add("physicalid");
                oStrList.add("to[Derived From]");

                List<String> oProductConfigIDsList = new ArrayList<String>();

                QueryIterator oObjectItr = null;

                try {
                    // All matching objects are read into the id list before any tool runs, so the
                    // full total is known and traced before batching starts.
                    oObjectItr = oMainQuery.getIterator(iContext, oStrList, (short) 1, null, false);

                    while (oObjectItr.hasNext()) {

                        BusinessObjectWithSelect oBWS = oObjectItr.next();
                        String sPhysicalId = oBWS.getSelectData("physicalid");
                        // Objects whose select value is null or anything other than "TRUE" in any
                        // case are skipped and never checked.
                        String sDerivedFrom = oBWS.getSelectData("to[Derived From]");

                        // keep only Product Configurations derived from another one
                        if (sDerivedFrom != null && sDerivedFrom.equalsIgnoreCase("TRUE")) {
                            oProductConfigIDsList.add(sPhysicalId);
                        }
                    }

                } catch (Exception oE) {
                    // The query is closed before the exception is rethrown; it then reaches the
                    // outer catch and the method returns -1.
                    oMainQuery.close(iContext);
                    throw oE;
                } finally {
                    // The iterator is null when getIterator itself failed, so only an opened
                    // iterator is closed.
                    if (null != oObjectItr) {
                        oObjectItr.close();
                    }

                    oMainQuery.close(iContext);
                }

                ConfigTrace.Trace("ConfigCheckerTools",
                        "Total number of Product Configuration to process : "
                                + oProductConfigIDsList.size());

                // With no derived configuration no tool is looked up, nothing is executed and the
                // method still returns 0.
                if (oProductConfigIDsList.size() > 0) {

                    // The batch size is parsed only when there is at least one id, so a
                    // non-numeric value throws then and yields -1. A size of 0 or less makes every
                    // batch one id, since the list size after each add already reaches it.
                    int iNbrObjectsPerBatch = new Integer(iNbrInputObjects);
                    List<String> oInputPrdtList = new ArrayList<String>();

                    // For example, 7 ids and a batch size of 3 give batches of ids 1-3 and 4-6
                    // inside the loop, and the seventh id is sent by the block after it.
                    for (int i = 0; i < oProductConfigIDsList.size(); i++) {

                        oInputPrdtList.add(oProductConfigIDsList.get(i));

                        if (oInputPrdtList.size() >= iNbrObjectsPerBatch) {

                            // The tool is looked up again for each batch and given only that
                            // batch's ids.
                            IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool(
                                    "ConfigCheckerProductConfiguration");

                            ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
                            tool.setInputData(iContext, oInputPrdtList, iOutputPath);

                            ConfigTrace.Trace("AlwaysTraceOut", "Step Two, check the Product Specifications");
                            tool.execute(iContext, mode);

                            // Emptying the list after execute starts the next batch from nothing;
                            // the same list object is reused for every batch.
                            oInputPrdtList.clear();

                        }
                    }

                    // Sends the leftover ids when the total is not a multiple of the batch size;
                    // when it is, the list is already empty and this block is skipped.
                    if (oInputPrdtList.size() > 0) {

                        IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool(
                                "ConfigCheckerProductConfiguration");

                        ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
                        tool.setInputData(iContext, oInputPrdtList, iOutputPath);

                        ConfigTrace.Trace("AlwaysTraceOut", "Step Two, check the Product Specifications");
                        tool.execute(iContext, mode);

                        oInputPrdtList.clear();
                    }
                }
            }
        } catch (Exception oEx) {

            // No transaction abort follows, because this method never starts one; the error is
            // traced and -1 returned.
            ConfigTrace.Trace("ConfigCheckerTools", oEx);
            ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + oEx.getMessage());

            return -1;

        } finally {
            ConfigTrace.TraceOut("ConfigCheckerTools");
            ConfigTrace.TraceOut("AlwaysTraceOut");
        }

        return 0;

    }
}
