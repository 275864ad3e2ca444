/*
 * Robolectric tests of the app's start-up and footer navigation. The first test idles the welcome
 * screen for 3 s and checks that it starts the guide, finishes, and stores language 1. It then
 * follows the guide to the scan screen, where the scan tab is checked, and starts the welcome
 * screen again to check that this start skips the guide. The second test clicks each footer item
 * of a fresh scan screen, checks that the scan screen finishes and that the started screen's back
 * action returns to scan.
 */
package cn.elbetor.jcnfcscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import cn.elbetor.jcnfcscan.activity.ConfigActivity;
import cn.elbetor.jcnfcscan.activity.GuiderActivity;
import cn.elbetor.jcnfcscan.activity.MoreActivity;
import cn.elbetor.jcnfcscan.activity.RecordActivity;
import cn.elbetor.jcnfcscan.activity.ScanActivity;
import cn.elbetor.jcnfcscan.activity.WelcomeActivity;
import cn.elbetor.jcnfcscan.base.BaseActivity;
import cn.elbetor.jcnfcscan.util.PreferenceUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsGuideThenScanScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // idleFor moves the main looper's clock on by 3 seconds and runs the work posted for that
        // span, so a delayed start from the welcome screen has fired before getNextStartedActivity
        // is read; without it the next assert would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent guide = shadowOf(welcome).getNextStartedActivity();
        assertEquals(GuiderActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // Reading with default 0 means an unset key would fail this check, so it proves the first
        // start wrote the value.
        assertEquals(1, PreferenceUtil.getInt("language", 0));

        GuiderActivity guider = Robolectric.buildActivity(GuiderActivity.class, guide).setup().get();
        // Called directly with null instead of through a click on a view.
        guider.goToScan(null);
        Intent scan = shadowOf(guider).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        ScanActivity scanActivity = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        assertTrue(((RadioButton) scanActivity.findViewById(R.id.llscan)).isChecked());

        // The next start goes straight to the scan screen.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Relies on the preferences written earlier in this same test still being present;
        // Robolectric resets them only between tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ScanActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void footerOpensEachScreenAndBackReturnsToScan() {
        // Maps each screen's class name back to its class, so the component name in the started
        // intent can be turned into an activity to build.
        java.util.Map<String, Class<? extends BaseActivity>> screens = new java.util.HashMap<>();
        for (Class<? extends BaseActivity> type : java.util.Arrays.asList(RecordActivity.class, ConfigActivity.class, MoreActivity.class)) {
            screens.put(type.getName(), type);
        }
        for (int item : new int[]{R.id.llrecord, R.id.llconfig, R.id.llmore}) {
            // A new scan screen is built for every footer item because the click finishes the one
            // it is made on.
            ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
            scan.findViewById(item).performClick();
            assertTrue(scan.isFinishing());
            Intent opened = shadowOf(scan).getNextStartedActivity();
            BaseActivity screen = Robolectric.buildActivity(screens.get(opened.getComponent().getClassName()), opened).setup().get();
            // The back handler is called with null rather than from a view, like goToScan above.
            screen.goToBack(null);
            assertEquals(ScanActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
