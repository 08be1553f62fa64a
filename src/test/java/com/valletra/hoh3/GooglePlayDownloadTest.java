/*
 * Tests the google_play download path: the activity starts ExpansionDownloadService, which the
 * test builds by hand from the recorded intent. A text watcher records every status shown while
 * the retry, pause, resume-over-cellular and Wi-Fi settings buttons are pressed. Finally the test
 * fires the next scheduled alarm and expects it to start the service again.
 */
package com.valletra.hoh3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.valletra.hoh3.download.ExpansionDownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ExpansionDownloadActivity> controller;
    private ServiceController<ExpansionDownloadService> service;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.stop();
        }
        if (service != null) {
            service.destroy();
        }
        ShadowAppConfig.entry = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertService(Intent intent) {
        assertEquals(ExpansionDownloadService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void licenceRefusalReachesScreenButtonsActAndAlarmRestartsService() throws Exception {
        ShadowAppConfig.entry = "{\"name\":\"t\",\"gameResourcesDownloadable\":true,"
                + "\"gameResourcesDownloadSource\":\"google_play\",\"google_license_key\":\"KEY\"}";
        controller = Robolectric.buildActivity(ExpansionDownloadActivity.class).setup();
        ExpansionDownloadActivity activity = controller.get();
        // Robolectric only records started services, so the test creates and starts the service
        // itself from this intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertService(started);
        // Runs onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(ExpansionDownloadService.class, started).create().startCommand(0, 1);
        // The licence key from the config reaches the service.
        assertEquals("KEY", service.get().getPublicKey());
        idle();
        TextView status = (TextView) activity.findViewById(R.id.statusText);
        TextView button = (TextView) activity.findViewById(R.id.pauseButton);
        assertEquals(activity.getString(R.string.state_failed_unlicensed), status.getText().toString());
        assertEquals(activity.getString(R.string.text_button_retry), button.getText().toString());
        final List<String> shown = new ArrayList<String>();
        // Added after the first status is shown, so only later changes are recorded.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });

        // Retry shows pause and then the fetching and unlicensed statuses; the second click, on
        // pause, shows resume and the paused status.
        button.performClick();
        assertEquals(activity.getString(R.string.text_button_pause), button.getText().toString());
        button.performClick();
        assertEquals(activity.getString(R.string.text_button_resume), button.getText().toString());
        idle();
        String u = activity.getString(R.string.state_failed_unlicensed);
        String f = activity.getString(R.string.state_fetching_url);
        String p = activity.getString(R.string.state_paused_by_request);
        assertEquals(Arrays.asList(f, u, p), shown);
        assertEquals(activity.getString(R.string.text_button_resume), button.getText().toString());

        activity.findViewById(R.id.resumeOverCellular).performClick();
        idle();
        // Resume over cellular sets the service's flags to 1 and runs fetching and unlicensed
        // again.
        assertEquals(1, ((Integer) ReflectionHelpers.getField(service.get(), "mFlags")).intValue());
        assertEquals(Arrays.asList(f, u, p, f, u), shown);

        activity.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sends the pending intent of the next scheduled alarm, which must start the service
        // again.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        idle();
        assertService(shadowOf(app).getNextStartedService());
    }
}
