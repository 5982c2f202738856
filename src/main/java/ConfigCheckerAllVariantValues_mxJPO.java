/*
 * Collects the physical id of every relationship of type "Variant Values" and hands the ids in
 * batches to the "ConfigCheckerVariantValues" checker from ConfigCheckerToolsFactory. mxMain
 * validates the arguments and picks repair or simulation mode. It then runs the query and all
 * batches inside the context returned by ConfigContextUtil.switchToUserAgent. The full id list is
 * built and the query closed before any batch runs. Each batch gets its own checker instance, fed
 * with setInputDataWithInstances and then run with execute. Returns 0 on success, or traces the
 * exception and returns -1.
 */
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

public class ConfigCheckerAllVariantValues_mxJPO {

  /**
   * Constructor
   * 
   * @throws Exception
   */
  public ConfigCheckerAllVariantValues_mxJPO(matrix.db.Context context, String[] args) throws Exception {
    // Use the configuration of a specific xml file
    System.setProperty("logback.configurationFile", "logback.xml");
  }

  /**
   * Needs at least three arguments (output directory, mode, batch size), and reads a fourth only
   * if it is present. Exceptions thrown inside the try, argument errors included, are caught below
   * and turned into -1 rather than rethrown.
   */
  public int mxMain(matrix.db.Context context, String[] args) throws Exception {
    ConfigTrace.TraceIn("ConfigCheckerTools", "mxMain");
    ConfigTrace.TraceIn("AlwaysTraceOut", "Config Checker All Variant Values");
    try {
      if (null == args || args.length < 3) {
        throw new Exception("Please provide : \n<Parameter 1> : Directory path that will contain the results of the tool execution"
            + " \n<Parameter 2> : Mode of tool execution - [Valid value is \"Simulation\" or \"Repair\"]"
            + " \n<Parameter 3> : Number of objects to manage at a time"
            + " \n<Parameter4> : Display only corruptions or not - [Valid value is \"OnlyCorruptions\", or anything else]");
      }
      String strOutputDir = args[0];
      String strModeOfExec = args[1];
      String strNbOfObjects = args[2];
      // the fourth parameter is optional
      String displayOnlyCorruptions = args.length > 3 ? args[3] : null;
      ConfigTrace.Trace("ConfigCheckerTools", "Output directory    : " + strOutputDir);
      ConfigTrace.Trace("ConfigCheckerTools", "Mode of Execution   : " + strModeOfExec);
      ConfigTrace.Trace("ConfigCheckerTools", "Number of objects   : " + strNbOfObjects);
      ConfigTrace.Trace("ConfigCheckerTools", "Display corruptions : " + displayOnlyCorruptions);
      ConfigTrace.Trace("AlwaysTraceOut", "Output directory    : " + strOutputDir);
      ConfigTrace.Trace("AlwaysTraceOut", "Mode of Execution   : " + strModeOfExec);
      ConfigTrace.Trace("AlwaysTraceOut", "Number of objects   : " + strNbOfObjects);
      ConfigTrace.Trace("AlwaysTraceOut", "Display corruptions : " + displayOnlyCorruptions);
      // Only a case-insensitive "Repair" selects repair mode; any other value, such as
      // "simulation" or a misspelling, falls back to simulation mode.
      IConfigCheckerTool.CfgToolMode eCfgToolMode = IConfigCheckerTool.CfgToolMode.CFG_REPAIR_MODE;
      if (!"Repair".equalsIgnoreCase(strModeOfExec))
        eCfgToolMode = IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE;
      // The query and every batch run within the context returned by switchToUserAgent; the
      // resource is closed when this block ends, whether it completes or throws.
      try (ConfigContextUtil ctxUtil = ConfigContextUtil.switchToUserAgent(context, "ConfigCheckerTools")) {
        // connect to database and retrieve the list of physical ids of objects
        // in DB
        RelationshipQuery query = new RelationshipQuery();
        query.setRelationshipType("Variant Values");
        StringList alObjSelectable = new StringList();
        // "physicalid" is the only value selected and read for each relationship.
        alObjSelectable.add("physicalid");
        List<String> lstBusIds = new ArrayList<String>();
        RelationshipQueryIterator iterator = null;
        // Any query error ends the run with -1, before any id is checked.
        try {
          iterator = query.getIterator(context, alObjSelectable, (short) 1, null, false);
          while (iterator.hasNext()) {
            RelationshipWithSelect obj = iterator.next();
            lstBusIds.add(obj.getSelectData("physicalid"));
          }
        } catch (Exception e) {
          // handed on to the outer handler
          query.close(context);
          throw e;
        } finally {
          // The null check covers getIterator throwing before the iterator is assigned.
          if (null != iterator)
            iterator.close();
          query.close(context);
        }
        ConfigTrace.Trace("ConfigCheckerTools", "Total number of Variant Values to process : " + lstBusIds.size());
        // With no matching relationships the batch size is never parsed, no checker is created and
        // the run returns 0.
        if (lstBusIds.size() > 0) {
          // The batch size is parsed only here, so a non-numeric value throws
          // NumberFormatException, which is caught below as -1. With 0 or a negative value every
          // id meets the threshold alone, giving batches of one.
          int iNumberOfObjects = new Integer(strNbOfObjects);
          List<String> lstInputs = new ArrayList<String>();
          for (int i = 0; i < lstBusIds.size(); i++) {
            lstInputs.add(lstBusIds.get(i));
            // A batch is flushed as soon as it reaches the size. Example: 250 ids with size 100
            // give two full batches here and leave 50 for the remainder block below.
            if (lstInputs.size() >= iNumberOfObjects) {
              IConfigCheckerTool configCheckerTool = ConfigCheckerToolsFactory
                  .getConfigCheckerTool("ConfigCheckerVariantValues");
              ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
              configCheckerTool.setInputDataWithInstances(context, lstInputs, strOutputDir);
              // The flag is compared case-insensitively and is null when only three arguments were
              // given, so any value other than "OnlyCorruptions" leaves the checker's default.
              if (null != displayOnlyCorruptions && displayOnlyCorruptions.equalsIgnoreCase("OnlyCorruptions")) {
                configCheckerTool.setDisplayOnlyCorruptions(true);
              }
              ConfigTrace.Trace("AlwaysTraceOut", "Step Two, check the Variant Values");
              configCheckerTool.execute(context, eCfgToolMode);
              // Clearing lets the same list collect the next batch.
              lstInputs.clear();
            }
          }
          // Handles the ids left over when the total is not a multiple of the batch size, using
          // the same steps as a full batch.
          if (lstInputs.size() > 0) {
            IConfigCheckerTool configCheckerTool = ConfigCheckerToolsFactory
                .getConfigCheckerTool("ConfigCheckerVariantValues");
            ConfigTrace.Trace("AlwaysTraceOut", "Step One, read the input objects");
            configCheckerTool.setInputDataWithInstances(context, lstInputs, strOutputDir);
            if (null != displayOnlyCorruptions && displayOnlyCorruptions.equalsIgnoreCase("OnlyCorruptions")) {
              configCheckerTool.setDisplayOnlyCorruptions(true);
            }
            ConfigTrace.Trace("AlwaysTraceOut", "Step Two, check the Variant Values");
            configCheckerTool.execute(context, eCfgToolMode);
            lstInputs.clear();
          }
        }
      }
    } catch (Exception th) {
      ConfigTrace.Trace("ConfigCheckerTools", th);
      ConfigTrace.Trace("ConfigCheckerTools", "ERROR : " + th.getMessage());
      return -1;
    } finally {
      // Both trace scopes opened at entry are closed here on every path, including the -1 return.
      ConfigTrace.TraceOut("ConfigCheckerTools");
      ConfigTrace.TraceOut("AlwaysTraceOut");
    }
    return 0;
  }
}
