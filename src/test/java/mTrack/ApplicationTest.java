/*
 * Checks that the application start wires the crash reporter with device data, and checks two
 * string helpers of Utils with fixed inputs.
 */
package mTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;

import utils.Utils;

public class ApplicationTest extends AppTestBase {

	@Test
	public void crashReportsCarryTheHandsetIdAndCharset() {
		// Started again now that the device has its handset id.
		app.onCreate();

		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
		// The ANDROID_ID written in setUpDevice reaches ACRA as custom data.
		assertEquals("a1b2c3d4e5f60718", ACRA.getErrorReporter().getCustomData("DEVICE_KEY"));
		assertEquals(Charset.defaultCharset().toString(), ACRA.getErrorReporter().getCustomData("CHARSET"));
	}

	@Test
	public void uploadsCutCoordinatesToTwentyCharacters() {
		// A 24-character value is cut to its first 20 characters; a shorter value comes back
		// unchanged.
		assertEquals("40.41677540000000123", Utils.mySubstring("40.416775400000001234567", 20));
		assertEquals("40.4167754", Utils.mySubstring("40.4167754", 20));
	}

	@Test
	public void mockAddressIsTheHostWithoutSchemeOrPreProduction() {
		// The result is the same whether or not a scheme comes before "pre.".
		assertEquals("alpha.example", Utils.getMockURL("https://pre.alpha.example"));
		assertEquals("alpha.example", Utils.getMockURL("pre.alpha.example"));
	}
}
