/*
 * Stand-in for every configuration checker tool of the server. It keeps a copy of its input and,
 * on execute, writes the report <output dir>/<name>_<n>.csv, n being the first free number. The
 * first line holds the tool name, the mode, the user it runs as, the single-level flag where one was
 * given and the misc data values. Then comes a line per id, in the order given: the id and the type
 * of the object or relationship with that physicalid in the session's database, or "Not found";
 * for the set effectivity recovery, also the Evolution and the Variant XML given for the id. With
 * display-only-corruptions set, only the "Not found" lines are written.
 */
package com.dassault_systemes.plm.config.checkers.infra.impl;

import com.dassault_systemes.plm.config.checkers.infra.itf.IConfigCheckerTool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

class StandInConfigCheckerTool implements IConfigCheckerTool {

	private final String name;
	private List<String> ids = new ArrayList<>();
	private String outputDir;
	private Boolean singleLevel;
	private Map<String, String> evolutionXmls;
	private Map<String, String> variantXmls;
	private Map<String, String> miscData = new HashMap<>();
	private boolean onlyCorruptions;

	StandInConfigCheckerTool(String name) {
		this.name = name;
	}

	@Override
	public void setInputData(Context context, List<String> physicalIds, String outputDir) {
		this.ids = new ArrayList<>(physicalIds);
		this.outputDir = outputDir;
	}

	@Override
	public void setInputData(Context context, List<String> physicalIds, String outputDir, boolean singleLevel) {
		setInputData(context, physicalIds, outputDir);
		this.singleLevel = singleLevel;
	}

	@Override
	public void setInputDataWithInstances(Context context, List<String> instanceIds, String outputDir) {
		setInputData(context, instanceIds, outputDir);
	}

	@Override
	public void setInputDataForSetEffectivityRecovery(Context context, String outputDir, List<String> instanceIds,
			HashMap<String, String> evolutionXmls, HashMap<String, String> variantXmls) {
		setInputData(context, instanceIds, outputDir);
		this.evolutionXmls = new HashMap<>(evolutionXmls);
		this.variantXmls = new HashMap<>(variantXmls);
	}

	@Override
	public void setMiscData(HashMap<String, String> miscData) {
		this.miscData = new HashMap<>(miscData);
	}

	@Override
	public void setDisplayOnlyCorruptions(boolean onlyCorruptions) {
		this.onlyCorruptions = onlyCorruptions;
	}

	@Override
	public boolean execute(Context context, CfgToolMode mode) throws IOException {
		Path directory = Files.createDirectories(Paths.get(outputDir));
		Path report;
		int number = 0;
		do {
			report = directory.resolve(name + "_" + ++number + ".csv");
		} while (Files.exists(report));

		List<String> header = new ArrayList<>(List.of(name, mode.name(), context.getUser()));
		if (singleLevel != null) {
			header.add("SingleLevel=" + singleLevel);
		}
		header.addAll(miscData.values());
		List<String> lines = new ArrayList<>(List.of(String.join(",", header)));

		boolean someNotFound = false;
		for (String id : ids) {
			String type = context.typeOf(id);
			someNotFound |= type == null;
			if (onlyCorruptions && type != null) {
				continue;
			}
			List<String> line = new ArrayList<>(List.of(id, type == null ? "Not found" : type));
			if (evolutionXmls != null) {
				line.add(evolutionXmls.getOrDefault(id, ""));
				line.add(variantXmls.getOrDefault(id, ""));
			}
			lines.add(String.join(",", line));
		}
		Files.write(report, lines);
		return someNotFound;
	}
}
