/*
 * Stand-in for the server's factory of configuration checker tools. The real checkers are the
 * server's; every name gets a StandInConfigCheckerTool, which reports what it was given.
 */
package com.dassault_systemes.plm.config.checkers.infra.impl;

import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool;

public final class ConfigCheckerToolsFactory {

	private ConfigCheckerToolsFactory() {
	}

	public static IConfigCheckerTool getConfigCheckerTool(String name) {
		return new StandInConfigCheckerTool(name);
	}
}
