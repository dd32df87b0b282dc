package mTrack;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a handset does: the launcher screen of the manifest, with the real
 * application and the permissions granted. It prints each screen that shows and its texts, and
 * follows the screens the app opens. With -Dvoyage=N -Dtoken=T it also logs in on the login
 * screen. Run by the README's start command; not part of the test run.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		String voyage = System.getProperty("voyage");
		String token = System.getProperty("token");
		for (Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); next != null; next = started()) {
			Activity screen = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			show(screen);
			if (screen instanceof InitActivity && voyage != null) {
				((EditText) screen.findViewById(R.id.textPhoneNumber)).setText(voyage);
				((EditText) screen.findViewById(R.id.textShipmentToken)).setText(token);
				System.out.println("  (login with voyage " + voyage + " and token " + token + ")");
				voyage = null;
				int toasts = ShadowToast.shownToastCount();
				screen.findViewById(R.id.btnOk).performClick();
				settle();
				if (ShadowToast.shownToastCount() > toasts) {
					System.out.println("  message: " + ShadowToast.getTextOfLatestToast());
				}
			}
		}
	}

	private static void show(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			System.out.println("  field \"" + ((EditText) view).getHint() + "\": " + ((EditText) view).getText());
		} else if (view instanceof Button) {
			System.out.println("  button: " + ((Button) view).getText());
		} else if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
