/*
 * Checks the app's start path: SplashActivity starts BroadcastService, opens MainActivity and
 * finishes, and MainActivity's TabHost holds four tabs, each with a label, an icon and the
 * activity it hosts.
 */
package de.welrivan.inform.trust.aus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import de.welrivan.inform.trust.aus.activity.BaseActivity;
import de.welrivan.inform.trust.aus.activity.LogActivity;
import de.welrivan.inform.trust.aus.activity.MainActivity;
import de.welrivan.inform.trust.aus.activity.PreferencesActivity;
import de.welrivan.inform.trust.aus.activity.SplashActivity;
import de.welrivan.inform.trust.aus.activity.UploadActivity;
import de.welrivan.inform.trust.aus.service.BroadcastService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashStartsTheServiceAndOpensTheMainMenu() {
		Application app = RuntimeEnvironment.getApplication();
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

		// The splash starts the background service before the menu opens.
		assertEquals(BroadcastService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void mainMenuShowsFourTabsWithIconsOnTheInfoTab() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TabHost host = main.getTabHost();
		ShadowTabHost shadow = shadowOf(host);

		// Each row holds a tab's tag, its label and the class of the activity it hosts.
		String[][] tabs = { { "android", "Info", BaseActivity.class.getName() },
				{ "android2", "Spread", UploadActivity.class.getName() },
				{ "android3", "Customize", PreferencesActivity.class.getName() },
				{ "android4", "Log", LogActivity.class.getName() } };
		for (String[] tab : tabs) {
			TabHost.TabSpec spec = shadow.getSpecByTag(tab[0]);
			assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
			assertNotNull(shadowOf(spec).getIndicatorIcon());
			assertEquals(tab[2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// The tab shown first is the one PreferencesActivity.SELECTED_ACTIVITY names.
		assertEquals(PreferencesActivity.SELECTED_ACTIVITY, host.getCurrentTab());
	}
}
