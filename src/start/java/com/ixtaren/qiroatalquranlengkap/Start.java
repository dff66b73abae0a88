/*
 * Drives the app's launcher screen under Robolectric. start resolves the launcher activity from
 * the manifest and opens it. It then replays each step in the tap property and finally prints the
 * top window's texts and draws the window to the PNG named by the shot property. Each step goes
 * through tap, which finds a visible view by its text in the top window (a showing dialog before
 * the activity) and clicks it. tap then lets the host settle and opens any activity of this app
 * that the click started, so activity follows the screen now on top.
 */
package com.ixtaren.qiroatalquranlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric (README): launches the manifest's launcher activity as a
 * device would, prints what the screen shows and writes a screenshot. -Dtap="A;B" then taps the
 * views that show the texts A and B in turn ("long:A" presses A long, "menu:A" picks the options
 * menu item A), as a user would. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private final DeviceHost host = new DeviceHost();
	/**
	 * The activity on screen; it is replaced whenever a tap starts another of the app's
	 * activities.
	 */
	private Activity activity;

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity picks the activity this package declares for MAIN/LAUNCHER. Its package
		// and class names are then set on the intent so that open can load the class by name.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		open(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));

		// For example, -Dtap="A;long:B" gives two steps. An unset property splits into one empty
		// step, which is skipped.
		for (String step : System.getProperty("tap", "").split(";")) {
			if (!step.isEmpty()) {
				System.out.println("== tap " + step);
				tap(step);
			}
		}
		show(System.getProperty("shot", "target/screenshot.png"));
	}

	private void open(Intent intent) throws Exception {
		// setup takes the activity through create, start, resume and visible, as a real launch
		// would.
		activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		host.settle();
	}

	private void tap(String step) throws Exception {
		if (step.startsWith("menu:")) {
			// Drops the five-character "menu:" prefix. Every options item whose title equals the
			// rest is selected.
			String title = step.substring(5);
			android.view.Menu menu = shadowOf(activity).getOptionsMenu();
			for (int i = 0; i < menu.size(); i++) {
				if (title.contentEquals(menu.getItem(i).getTitle())) {
					activity.onOptionsItemSelected(menu.getItem(i));
				}
			}
		} else {
			boolean longPress = step.startsWith("long:");
			String text = longPress ? step.substring(5) : step;
			// What the app fetches in the background (a feed, a status page) may show a moment later
			View[] found = new View[1];
			// Keeps retrying find until it returns a view. The one-element array lets the lambda
			// hand the view out, because a lambda can't assign a local variable.
			host.await(() -> (found[0] = find(root(), text)) != null);
			View view = found[0];
			if (view == null) {
				throw new IllegalStateException("Nothing on the screen shows " + text);
			}
			// Climbs from the matched text view to the nearest ancestor that takes clicks or long
			// clicks. It stops early at a list row (a direct child of an AdapterView) or at the
			// top of the window, where the parent is no longer a View.
			while (!view.isClickable() && !view.isLongClickable() && !(view.getParent() instanceof AdapterView)
					&& view.getParent() instanceof View) {
				view = (View) view.getParent();
			}
			// Rows of an AdapterView react through the list's item click listener, so the click is
			// performed on the list with the row's position and id.
			if (view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
			} else if (longPress) {
				view.performLongClick();
			} else {
				view.performClick();
			}
		}
		host.settle();
		// getNextStartedActivity takes the oldest started intent off the queue, so each intent is
		// handled once.
		Intent started = shadowOf(activity).getNextStartedActivity();
		// An intent with no component names no class this code could load.
		if (started != null && started.getComponent() == null) {
			System.out.println("== the app asks the system for " + started.getAction()); // a system screen: not this app's
		} else if (started != null) {
			open(started);
		}
	}

	/** The window on top: a showing dialog's, else the activity's. */
	private View root() {
		// The most recently created dialog counts only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	/**
	 * Searches depth-first and returns the first match in child order. A hidden view hides its
	 * whole subtree, and the text must match exactly.
	 */
	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void show(String png) throws Exception {
		View root = root();
		// Lays the window out 480 px wide. The activity's window fills exactly 800 px, while a
		// dialog takes only the height it needs, up to 800; the bitmap uses that measured height.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, root == activity.getWindow().getDecorView()
						? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
		root.layout(0, 0, 480, root.getMeasuredHeight());
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(480, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		// Filled white first, so transparent parts of the window come out white in the PNG.
		bitmap.eraseColor(0xFFFFFFFF);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png);
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Prints the non-empty texts of visible views in tree order, so hidden views and views
		// inside hidden groups are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
