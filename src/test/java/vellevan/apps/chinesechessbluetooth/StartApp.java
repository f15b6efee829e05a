package vellevan.apps.chinesechessbluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on these machines, where Robolectric stands in for the phone: it launches the
 * manifest's launcher activity as Android does and prints what the screen shows. Not one of the
 * tests: run it by name, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		StringBuilder screen = new StringBuilder("Started " + launcher.getSimpleName() + " \"" + activity.getTitle() + "\"\n");
		describe(activity.findViewById(android.R.id.content), "", screen);
		System.out.println(screen);
	}

	private static void describe(View view, String indent, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		out.append(indent).append(view.getClass().getSimpleName());
		if (view instanceof TextView) {
			out.append(" \"").append(((TextView) view).getText()).append('"');
		}
		out.append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), indent + "  ", out);
			}
		}
	}
}
