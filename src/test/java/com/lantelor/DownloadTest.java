/*
 * Robolectric tests of the first start on an ARMv6 device: MainActivity must show a progress
 * dialog while it fetches the codec from a local codec server, then load it, close the dialog and
 * scan the library, also when the first codec address refuses connections.
 */
package com.lantelor;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import com.lantelor.util.FileUtil;
import com.lantelor.util.LibUtil;
import com.lantelor.util.PropertyManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import standin.CodecServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	HttpServer server;

	/** The app starts again on an ARMv6 phone, which has no built-in codec, with the codec server up. */
	@Before
	public void armv6() throws Exception {
		// Set, and the preferences cleared, before the application's onCreate runs again, so that
		// start sees them.
		System.setProperty("cpuinfo", "stubs/cpuinfo-armv6.txt");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		RuntimeEnvironment.getApplication().onCreate();
		server = CodecServer.serve(6, 0);
	}

	@After
	public void restore() {
		server.stop(0);
		System.clearProperty("cpuinfo");
		System.clearProperty("codec.url");
		System.clearProperty("codec.mirror");
		// Cleared so a later test does not start with a download pending.
		LibUtil.needDownloadLib = false;
	}

	/** Starts MainActivity and checks the codec was downloaded, loaded and the library scanned. */
	static void downloads() throws Exception {
		assertTrue(LibUtil.needDownloadLib);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Real time for the download thread, and the main looper's posted work.
		Kit.pass(2);
		assertTrue(FileUtil.getFFMPEGFile(a, 6).isFile());
		assertFalse(LibUtil.needDownloadLib);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(PropertyManager.mgr().getLastScanTime() > 0);
	}

	@Test
	public void downloadsTheCodec() throws Exception {
		downloads();
	}

	@Test
	public void usesTheMirrorWhenTheFirstAddressFails() throws Exception {
		// Binding port 0 takes a free port; closing it leaves an address where connections are
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("codec.url", "http://127.0.0.1:" + closed.getLocalPort());
		downloads();
	}
}
