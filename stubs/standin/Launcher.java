package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lantelor.Kit;
import com.lantelor.util.PropertyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in: the phone's screen and touch for one run of the app. It starts the manifest's
 * launcher activity as a device does, plays the steps, and after the start and each step prints
 * what the screen shows and writes it as a PNG under target/screens/. Run it as
 * mvn -q test -Dtest=Launcher [-Dsdcard=DIR] [-Dcpuinfo=FILE] [-Dcodec=serve] -Dsteps="step;step"
 * (-Dcodec=serve starts the codec server stand-in, at 2 KB/s). Steps: a text or @id/name taps that
 * view, list row, menu item, or dialog item or button; back; wait:N (seconds); drag:X1,Y1,X2,Y2
 * (fractions of the screen). Started activities go on a stack, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	List<ActivityController> stack = new ArrayList<>();
	Application app = RuntimeEnvironment.getApplication();
	Toast toast;
	int shots;

	@Test
	public void run() throws Exception {
		if ("serve".equals(System.getProperty("codec"))) CodecServer.serve(PropertyManager.mgr().getCpuVersion(), 500);
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle(0);
		System.out.println("== 0 start");
		show("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().isEmpty()) continue;
			System.out.println("== " + ++shots + " " + step.trim());
			act(step.trim());
			if (stack.isEmpty()) {
				System.out.println("  (the app has closed)");
				return;
			}
			show(step.trim());
		}
	}

	Activity top() {
		return (Activity) stack.get(stack.size() - 1).get();
	}

	void start(Intent intent) throws Exception {
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
		stack.add(Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
	}

	/** Turns the screen to landscape while the top activity asks for it, else upright. */
	void rotate() {
		int o = top().getRequestedOrientation();
		boolean land = o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || o == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		if (land != (top().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
			stack.get(stack.size() - 1).configurationChange();
		}
	}

	/** Lets the app work, then follows the activities it starts and finishes. */
	void settle(double seconds) throws Exception {
		Kit.pass(seconds);
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
				start(next);
				rotate();
				Kit.pass(0.5);
			} else System.out.println("  (started in another app: " + next + ")");
		}
		while (!stack.isEmpty() && top().isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
			if (!stack.isEmpty()) rotate();
			Kit.pass(0.5);
		}
	}

	void act(String step) throws Exception {
		if (step.startsWith("wait:")) {
			settle(Double.parseDouble(step.substring(5)));
			return;
		}
		Dialog d = dialog();
		if (step.equals("back")) {
			if (d != null) d.onBackPressed();
			else top().onBackPressed();
		} else if (step.startsWith("drag:")) {
			String[] p = step.substring(5).split(",");
			View v = top().getWindow().getDecorView();
			long t = SystemClock.uptimeMillis();
			for (int i = 0; i <= 10; i++) {
				float f = i / 10f;
				MotionEvent e = MotionEvent.obtain(t, t + i * 30, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
						v.getWidth() * (Float.parseFloat(p[0]) * (1 - f) + Float.parseFloat(p[2]) * f),
						v.getHeight() * (Float.parseFloat(p[1]) * (1 - f) + Float.parseFloat(p[3]) * f), 0);
				v.dispatchTouchEvent(e);
				e.recycle();
			}
		} else if (!tap((d != null ? d.getWindow() : top().getWindow()).getDecorView(), step)) {
			throw new AssertionError("nothing to tap: " + step);
		}
		settle(0.2);
	}

	/** Taps the visible view whose text is step (or whose id is @id/name), a list row with that text, or an action bar menu item. */
	boolean tap(View v, String step) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof ActionMenuView) {
			Menu menu = ((ActionMenuView) v).getMenu();
			for (int i = 0; i < menu.size(); i++) {
				if (step.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
		if (v instanceof AdapterView) {
			AdapterView list = (AdapterView) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i), new StringBuilder()).toString().contains(step)) {
					int pos = list.getFirstVisiblePosition() + i;
					return list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
				}
			}
		}
		boolean byId = step.startsWith("@id/") && v.getId() > 0 && step.substring(4).equals(v.getResources().getResourceEntryName(v.getId()));
		if (byId || v instanceof TextView && step.equals(((TextView) v).getText().toString())) {
			// a view that reads touches itself gets a press and a release
			if (!v.isClickable() && touch(v, MotionEvent.ACTION_DOWN)) return touch(v, MotionEvent.ACTION_UP);
			while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (tap(((ViewGroup) v).getChildAt(i), step)) return true;
		}
		return false;
	}

	static boolean touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		boolean taken = v.dispatchTouchEvent(e);
		e.recycle();
		return taken;
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The visible texts below v, list rows on their own lines. */
	static StringBuilder texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof Checkable) out.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
		if (v instanceof ProgressBar) {
			ProgressBar p = (ProgressBar) v;
			out.append(p.isIndeterminate() ? " (busy)" : " (" + p.getProgress() + "/" + p.getMax() + ")");
		}
		boolean list = v instanceof AdapterView;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (list) out.append("\n    -");
			texts(((ViewGroup) v).getChildAt(i), out);
		}
		return list && ((ViewGroup) v).getChildCount() > 0 ? out.append("\n  ") : out;
	}

	void show(String step) throws Exception {
		Activity a = top();
		View screen = a.getWindow().getDecorView();
		System.out.println("  " + a.getClass().getSimpleName() + (a.getActionBar() != null ? " \"" + a.getActionBar().getTitle() + "\"" : ""));
		System.out.println(("  screen:" + texts(screen, new StringBuilder())).stripTrailing());
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(png);
		screen.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View w = d.getWindow().getDecorView();
			System.out.println(("  dialog:" + texts(w, new StringBuilder())).stripTrailing());
			canvas.translate((screen.getWidth() - w.getWidth()) / 2, (screen.getHeight() - w.getHeight()) / 2);
			w.draw(canvas);
		}
		if (ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		File f = new File("target/screens/" + shots + "-" + step.replaceAll("\\W+", "_") + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
