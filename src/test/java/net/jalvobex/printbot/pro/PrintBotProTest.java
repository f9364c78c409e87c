/*
 * Checks, under Robolectric, that PrintBotPro refuses a caller when the licensing service answers
 * not licensed. The intent the checker binds with is routed to the stub service, and the activity
 * is driven through setup. Afterwards the activity must be finishing with a cancelled result that
 * echoes the caller extra, and destroying it must unbind exactly one connection.
 */
package net.jalvobex.printbot.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.licensing.LicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrintBotProTest {

    @Test
    public void answersTheCallerNotLicensed() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent must match the checker's action and package; otherwise binding fails and no
        // connection is recorded to unbind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending"),
                new ComponentName(app, LicensingService.class), new LicensingService());

        ActivityController<PrintBotPro> controller = Robolectric.buildActivity(PrintBotPro.class,
                new Intent(app, PrintBotPro.class).putExtra("caller", "main app")).setup();

        PrintBotPro pro = controller.get();
        assertTrue(pro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pro).getResultCode());
        assertEquals("main app", shadowOf(pro).getResultIntent().getStringExtra("caller"));
        controller.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
