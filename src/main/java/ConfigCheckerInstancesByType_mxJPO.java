import com.dassault_systemes.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool;
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.util.ConfigContextUtil;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * Checker that scans all relationships of a given type and checks them as instances. It works in
 * batches, in simulation mode only, while switched to the user agent.
 */
public class ConfigCheckerInstancesByType_mxJPO {

  /**
   * Constructor
   * 
   * @param context
   * @param args
   * @throws Exception
   */
  public ConfigCheckerInstancesByType_mxJPO(matrix.db.Context context, String[] args) throws Exception {
        // Use the configuration of a specific xml file
        System.setProperty( "logback.configurationFile", "logback.xml" );
  }

  /**
	 * Main method
	 * 
	 * @param context
	 *            the Matrix context
	 * @param args
	 *            the request arguments : <br>
	 *            <ol start="0">
	 *            <li>Parameter 1: Type of the input objects</li>
	 *            <li>Parameter 2: Directory path that will contain the results of the tool execution</li>
	 *            <li>Parameter 3: Mode of tool execution</li>
	 *            <li>Parameter 4: Number of Objects To Manage at a time</li>
	 *            <li>Parameter 5: Display only corruptions or not</li>
	 *            </ol>
	 * 
	 * @throws Exception
	 *             if the operation fails
	 */
	public int mxMain(matrix.db.Context context, String[] args) throws Exception {
		// Returns 0 on success and -1 when an exception reaches the outer handler. All five
		// arguments are required, including the display flag.
		ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");
		ConfigTrace.TraceIn("AlwaysTraceOut", "Config Checker Instances by Type");
    try {
			// Step one - get the list of input parameters
			if (args == null || args.length<5) {
        throw new Exception("Please provide : \n<Parameter 1> : The type of instances to check and "
            + "\n<Parameter 2> : Directory path that will contain the results of the tool execution"
            + " \n<Parameter 3> : Mode of tool execution - [Valid value is \"Simulation\"]"
            + " \n<Parameter 4> : Number of objects to manage at a time"
            + " \n<Parameter 5> : Display only corruptions or not - [Valid value is \"OnlyCorruptions\", or anything else]");
			}
			
			// get input parameters
			String strType = args[0];
			String strOutputDir = args[1];
			String strModeOfExec = args[2];
			String strNbOfObjects = args[3];
			String displayOnlyCorruptions = args[4];
			
			ConfigTrace.Trace("ConfigCheckerTools", "Type of instances   : " + strType);
			ConfigTrace.Trace("ConfigCheckerTools", "Output directory    : " + strOutputDir);
			ConfigTrace.Trace("ConfigCheckerTools", "Mode of Execution   : " + strModeOfExec);
			ConfigTrace.Trace("ConfigCheckerTools", "Number of objects   : " + strNbOfObjects);
			ConfigTrace.Trace("ConfigCheckerTools", "Display corruptions : " + displayOnlyCorruptions);

      ConfigTrace.Trace("AlwaysTraceOut", "Type of instances   : " + strType);
      ConfigTrace.Trace("AlwaysTraceOut", "Output directory    : " + strOutputDir);
      ConfigTrace.Trace("AlwaysTraceOut", "Mode of Execution   : " + strModeOfExec);
      ConfigTrace.Trace("AlwaysTraceOut", "Number of objects   : " + strNbOfObjects);
      ConfigTrace.Trace("AlwaysTraceOut", "Display corruptions : " + displayOnlyCorruptions);

			// Only "Simulation", in any case, is accepted; the tool is then always run with the
			// simulation mode constant.
			if (!"Simulation".equalsIgnoreCase(strModeOfExec)) {
			  throw new Exception("Unexpected mode of execution found : " + strModeOfExec + ", Expected mode : Simulation");
			}

      // The query and every batch run as the user agent; closing the resource switches back even
      // on failure.
      try (ConfigContextUtil ctxUtil = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools")) {
        // connect to database and retrieve the list of physical ids of objects
        // in DB
        RelationshipQuery query = new RelationshipQuery();
        ConfigTrace.Trace("ConfigCheckerTools", "Type to check : " + strType);
        // The first argument is used directly as the relationship type to query.
        query.setRelationshipType(strType);
        StringList alObjSelectable = new StringList();
        alObjSelectable.add("physicalid");
        RelationshipQueryIterator iterator = null;
        // Errors in this block, including a non-numeric batch size and a failing batch run, close
        // the query in the handler below, then reach the outer one, which returns -1.
        try {
          int iNumberOfObjects = new Integer(strNbOfObjects);
          List<String> lstBusIds = new ArrayList<String>();
          // Ids are batched while the iterator streams, so at most one batch of ids is held at a
          // time.
          iterator = query.getIterator(context, alObjSelectable, (short) 1, null, false);
          while (iterator.hasNext()) {
            RelationshipWithSelect obj = iterator.next();
            lstBusIds.add(obj.getSelectData("physicalid"));
            // Zero or less makes each id its own batch, because this test is true after every add.
            // Example: 2500 relationships with a batch size of 1000 give two batches here and one
            // of 500 below.
            if (lstBusIds.size() >= iNumberOfObjects) {
              // A fresh tool is fetched per batch, so the display flag is set again each time.
              IConfigCheckerTool configCheckerTool = ConfigCheckerToolsFactory
                  .getConfigCheckerTool("ConfigCheckerInstances");
              ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
              configCheckerTool.setInputDataWithInstances(context, lstBusIds, strOutputDir);
              if (null != displayOnlyCorruptions && displayOnlyCorruptions.equalsIgnoreCase("OnlyCorruptions")) {
                configCheckerTool.setDisplayOnlyCorruptions(true);
              }
              ConfigTrace.Trace("AlwaysTraceOut", "Step Two, check the instances");
              configCheckerTool.execute(context, IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE);
              lstBusIds.clear();
            }
          }
          // Flushes the ids left after the last full batch; nothing is left when the total divides
          // evenly.
          if (lstBusIds.size() > 0) {
            IConfigCheckerTool configCheckerTool = ConfigCheckerToolsFactory
                .getConfigCheckerTool("ConfigCheckerInstances");
            ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
            configCheckerTool.setInputDataWithInstances(context, lstBusIds, strOutputDir);
            if (null != displayOnlyCorruptions && displayOnlyCorruptions.equalsIgnoreCase("OnlyCorruptions")) {
              configCheckerTool.setDisplayOnlyCorruptions(true);
            }
            ConfigTrace.Trace("AlwaysTraceOut", "Step Two, check the instances");
            configCheckerTool.execute(context, IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE);
            lstBusIds.clear();
          }
        } catch (Exception e) {
          // handed on to the outer handler
          query.close(context);
          throw e;
        } finally {
          // The iterator is closed before the query it came from.
          if (null != iterator)
            iterator.close();
          query.close(context);
        }
      }
		} catch (Exception th) {
			ConfigTrace.Trace("ConfigCheckerTools", th);
			ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + th.getMessage());
			return -1;
		} finally {
			ConfigTrace.TraceOut("ConfigCheckerTools");
            ConfigTrace.TraceOut("AlwaysTraceOut");
		}
		return 0;
	}
}
