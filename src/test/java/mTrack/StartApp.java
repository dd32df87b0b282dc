package mTrack;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as a handset does: the launcher screen of the manifest, with the real
 * application and the permissions granted. It prints each screen that shows and its texts, and
 * follows the screens the app opens. With -Dvoyage=N -Dtoken=T it also logs in on the login
 * screen. Run by the README's start command; not part of the test run.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity screen = open(CheckPermissionsActivity.class, new Intent(Intent.ACTION_MAIN));
		show(screen);
		String voyage = System.getProperty("voyage");
		String token = System.getProperty("token");
		for (Intent next = started(); next != null; next = started()) {
			screen = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			show(screen);
			if (screen instanceof InitActivity && voyage != null) {
				((EditText) screen.findViewById(R.id.textPhoneNumber)).setText(voyage);
				((EditText) screen.findViewById(R.id.textShipmentToken)).setText(token);
				System.out.println("  (login with voyage " + voyage + " and token " + token + ")");
				voyage = null;
				screen.findViewById(R.id.btnOk).performClick();
				settle();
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
