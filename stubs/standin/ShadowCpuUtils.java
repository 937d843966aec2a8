package standin;

import com.lantelor.util.CpuUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Device stand-in: the phone's /proc/cpuinfo is the text file -Dcpuinfo=FILE, by default
 * stubs/cpuinfo-armv7.txt (ARMv7 with NEON). Only the method that reads the file is replaced.
 */
@Implements(CpuUtils.class)
public class ShadowCpuUtils {
	@Implementation
	protected static String readCpuInfo() throws IOException {
		String file = System.getProperty("cpuinfo", "stubs/cpuinfo-armv7.txt");
		return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
	}
}
