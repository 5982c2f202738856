/*
 * Stand-in for the server's interface of its configuration checker tools.
 */
package com.dassault_systemes.plm.config.checkers.infra.itf;

import java.util.HashMap;
import java.util.List;

import matrix.db.Context;

public interface IConfigCheckerTool {

	enum CfgToolMode {
		CFG_SIMULATION_MODE, CFG_REPAIR_MODE
	}

	void setInputData(Context context, List<String> physicalIds, String outputDir) throws Exception;

	void setInputData(Context context, List<String> physicalIds, String outputDir, boolean singleLevel) throws Exception;

	void setInputDataWithInstances(Context context, List<String> instanceIds, String outputDir) throws Exception;

	void setInputDataForSetEffectivityRecovery(Context context, String outputDir, List<String> instanceIds,
			HashMap<String, String> evolutionXmls, HashMap<String, String> variantXmls) throws Exception;

	void setMiscData(HashMap<String, String> miscData);

	void setDisplayOnlyCorruptions(boolean onlyCorruptions);

	/** Runs the check and returns true when some input id was not found. */
	boolean execute(Context context, CfgToolMode mode) throws Exception;
}
