/*
 * Reads CPU facts from /proc/cpuinfo and the cpuN folders in /sys: the ARM architecture number,
 * NEON support and the core count. getArch and hasNeon each read the file again on every call.
 */
package com.lantelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuUtils {
	/**
	 * The ARM architecture version (5, 6, 7, ...) from /proc/cpuinfo, 0 when the CPU is not ARM.
	 */
	public static int getArch() {
		String info = readCpuInfo();
		Matcher m = Pattern.compile("(?m)^CPU architecture\\s*:\\s*(\\d+)").matcher(info);
		// The architecture line wins; failing that, a processor name such as "ARMv6" gives 6.
		if (m.find() || (m = Pattern.compile("ARMv(\\d+)").matcher(info)).find()) {
			return Integer.parseInt(m.group(1));
		}
		return 0;
	}

	public static boolean hasNeon() {
		Matcher m = Pattern.compile("(?m)^Features\\s*:(.*)$").matcher(readCpuInfo());
		// Padding with spaces matches neon only as a whole word; only the first Features line is
		// checked.
		return m.find() && (" " + m.group(1) + " ").contains(" neon ");
	}

	/**
	 * The number of cpuN folders in /sys/devices/system/cpu, at least 1.
	 */
	public static int getNumCores() {
		File[] cores = new File("/sys/devices/system/cpu").listFiles();
		int count = 0;
		if (cores != null) {
			for (File core : cores) {
				if (core.getName().matches("cpu\\d+")) {
					count++;
				}
			}
		}
		return Math.max(count, 1);
	}

	static String readCpuInfo() {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			// The text read so far is still returned; an empty result makes getArch give 0 and
			// hasNeon false.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
