/*
 * Checks how the app starts on different CPUs: the default device opens the library with its menu,
 * an x86 cpuinfo gets the not-supported dialog, and ARMv6 without NEON asks for the codec
 * download. restartOn points the cpuinfo property at a temporary file, clears the preferences and
 * runs the application's onCreate again, so the CPU is read afresh. device clears the property and
 * the download flag after each test, so one test's device does not carry into the next.
 */
package com.lantelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;

import com.lantelor.util.CpuUtils;
import com.lantelor.util.LibUtil;
import com.lantelor.util.PropertyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void device() {
		System.clearProperty("cpuinfo");
		// needDownloadLib is static, so it would keep its value across tests without this reset.
		LibUtil.needDownloadLib = false;
	}

	/** Starts the app again on a device whose /proc/cpuinfo is the given text. */
	static void restartOn(String cpuinfo) throws Exception {
		File f = File.createTempFile("cpuinfo", ".txt");
		Files.write(f.toPath(), cpuinfo.getBytes("UTF-8"));
		System.setProperty("cpuinfo", f.getPath());
		// Preferences are cleared so values stored by an earlier start are not reused.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		RuntimeEnvironment.getApplication().onCreate();
	}

	@Test
	public void startsOnTheLibraryWithItsMenu() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Kit.pass(1);
		assertTrue(PropertyManager.mgr().isSupport());
		assertFalse(LibUtil.needDownloadLib);
		assertEquals("Lantelor Player", a.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_refresh).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(a).clickMenuItem(R.id.menu_exit);
		assertTrue(a.isFinishing());
	}

	@Test
	public void unsupportedDeviceSaysSoAndOkFinishes() throws Exception {
		restartOn("processor\t: 0\nvendor_id\t: GenuineIntel\nflags\t\t: fpu sse2\n");
		assertFalse(PropertyManager.mgr().isSupport());
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.not_support), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets posted work run so that the button's finish has taken effect before the check.
		Kit.pass(0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void cpuInfoRules() throws Exception {
		// The default device reads as ARMv7 with NEON and at least one core.
		assertEquals(7, CpuUtils.getArch());
		assertTrue(CpuUtils.hasNeon());
		assertTrue(CpuUtils.getNumCores() >= 1);
		restartOn(new String(Files.readAllBytes(new File("stubs/cpuinfo-armv6.txt").toPath())));
		assertEquals(6, CpuUtils.getArch());
		assertFalse(CpuUtils.hasNeon());
		// ARMv6 without NEON marks the codec library for download.
		assertTrue(LibUtil.needDownloadLib);
	}
}
