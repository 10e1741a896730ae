/*
 * Robolectric tests of the launcher's main and configuration screens. Each test starts with
 * overlay permission granted and a fake launcher activity "Kiosk App" in package com.example.kiosk
 * installed. Stored configuration is written either directly through AppInfoModel by saveApp or
 * through the real configuration screen by configure. The tests cover the main screen texts, the
 * overlay permission request, the countdown and launch, the missing-app toast, the kiosk overlay,
 * the admin password dialog, and saving and removing a configuration.
 */
package com.obrevia.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrevia.applauncher.configuration_screen.ConfigurationActivity;
import com.obrevia.applauncher.data.AppInfo;
import com.obrevia.applauncher.main_screen.MainActivity;
import com.obrevia.applauncher.model.AppConfigModel;
import com.obrevia.applauncher.model.AppInfoModel;
import com.obrevia.applauncher.ui.KioskModeViewGroup;
import com.obrevia.applauncher.utils.EncriptionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

    /**
     * Runs before each test: grants the overlay permission and registers one
     * ACTION_MAIN/CATEGORY_LAUNCHER activity, so both the configuration spinner's query and the
     * launch can find "Kiosk App".
     */
    @Before
    public void installKioskApp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = "com.example.kiosk";
        activity.name = "com.example.kiosk.Main";
        activity.nonLocalizedLabel = "Kiosk App";
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(new ComponentName(activity.packageName, activity.name), filter);
    }

    /**
     * Writes an AppInfo straight to storage; the password stays the default hash that a new
     * AppInfo carries.
     */
    private static void saveApp(String packageName, boolean isLocked, long delay) {
        AppInfo appInfo = new AppInfo();
        appInfo.name = "Kiosk App";
        appInfo.packageName = packageName;
        appInfo.isLocked = isLocked;
        appInfo.launchDelayTime = delay;
        AppInfoModel.save(RuntimeEnvironment.getApplication(), appInfo);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the class name of the next activity the given one started, or null; each call takes
     * one entry off the shadow's queue of started intents.
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void mainScreenShowsTitleAppAndStatus() {
        saveApp("com.example.kiosk", true, 5);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("App Launcher 1.0", text(activity, R.id.tv_app_name));
        assertEquals("Kiosk App", text(activity, R.id.tv_locking_app_name));
        assertEquals("Locked", text(activity, R.id.tv_status));
    }

    @Test
    public void withoutOverlayPermissionAsksForItAndChecksAgain() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:com.obrevia.applauncher", request.getDataString());

        // Cancelling the settings result makes the main screen ask again, so the next started
        // intent carries the same action.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(request.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void countsDownThenLaunchesTheApp() {
        saveApp("com.example.kiosk", false, 3);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Starting Kiosk App in 3 s", text(activity, R.id.tv_pb_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb).getVisibility());

        // Advancing the main looper by the stored 3 s delay runs the pending launch of the fake
        // activity's class.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("com.example.kiosk.Main", started(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
    }

    @Test
    public void missingAppShowsToast() {
        saveApp("com.example.missing", false, 1);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The stored package is not installed, so when the 1 s delay runs out a toast is shown and
        // nothing is started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("selected app not found", ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));
    }

    @Test
    public void kioskModeAddsOneOverlayAndRemovesItWhenOff() {
        saveApp("com.example.kiosk", true, 60);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A full pause-to-resume cycle re-runs the lifecycle hooks; exactly one KioskModeViewGroup
        // must be attached afterwards, not one per resume.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, overlays(controller.get()));

        saveApp("com.example.kiosk", false, 60);
        // Both the stored AppInfo and the kiosk mode flag are switched off before the next cycle,
        // after which no overlay may remain.
        AppConfigModel.setKioskModeStatus(controller.get(), false);
        controller.pause().stop().restart().start().resume();
        assertEquals(0, overlays(controller.get()));

        // The test expects back not to finish the main activity even with kiosk mode off.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
    }

    /**
     * Counts only the KioskModeViewGroup views attached through the activity's window manager
     * shadow, ignoring other windows.
     */
    private static long overlays(Activity activity) {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().stream()
                .filter(view -> view instanceof KioskModeViewGroup).count();
    }

    @Test
    public void adminUnlockNeedsThePassword() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // No configuration is saved here, so the default password applies; 0000 is rejected with a
        // toast and no activity starts.
        enterPassword(activity, "0000");
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));

        enterPassword(activity, AppInfo.DEFAULT_PASSWORD);
        assertEquals(ConfigurationActivity.class.getName(), started(activity));

        // Changes the password to 4321 through the configuration screen; after the long click and
        // recreate, enterPassword gets null, so it answers the latest dialog without a new long
        // click.
        configure("5", "4321", false);
        activity.findViewById(R.id.tv_app_name).performLongClick();
        controller.recreate();
        enterPassword(null, "4321");
        assertEquals(ConfigurationActivity.class.getName(), started(controller.get()));
    }

    /**
     * Opens the password dialog by long clicking the title when an activity is given, types into
     * the dialog's EditText view and presses the positive button. Idling the looper before and
     * after lets queued UI work run.
     */
    private static void enterPassword(MainActivity activity, String password) {
        if (activity != null) {
            activity.findViewById(R.id.tv_app_name).performLongClick();
        }
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens a new configuration screen, picks "Kiosk App" in the spinner, fills the fields and
     * presses Save; the screen must be finishing afterwards. The returned activity serves as a
     * Context for reading storage.
     */
    private static ConfigurationActivity configure(String delay, String password, boolean isLocked) {
        ConfigurationActivity screen = Robolectric.setupActivity(ConfigurationActivity.class);
        Spinner apps = screen.findViewById(R.id.sp_apps);
        for (int i = 0; i < apps.getCount(); i++) {
            if ("Kiosk App".equals(apps.getItemAtPosition(i))) {
                apps.setSelection(i);
            }
        }
        ((EditText) screen.findViewById(R.id.et_delay)).setText(delay);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) screen.findViewById(R.id.cb_locked)).setChecked(isLocked);
        screen.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        return screen;
    }

    @Test
    public void saveStoresTheChoicesAndUpdatesTheMainScreen() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // An empty password field leaves the default hash in place, which the assertion on pass
        // checks.
        ConfigurationActivity screen = configure("5", "", true);
        AppInfo appInfo = AppInfoModel.load(screen);
        assertEquals("Kiosk App", appInfo.name);
        assertEquals("com.example.kiosk", appInfo.packageName);
        assertEquals(5, appInfo.launchDelayTime);
        assertEquals(EncriptionUtils.getMD5(AppInfo.DEFAULT_PASSWORD), appInfo.pass);
        assertTrue(appInfo.isLocked);
        assertTrue(AppConfigModel.isKioskModeActive(screen));
        // The main screen was created before the save, so its new texts show that the save's
        // broadcast reached it.
        assertEquals("Kiosk App", text(main, R.id.tv_locking_app_name));
        assertEquals("Locked", text(main, R.id.tv_status));
        assertTrue(text(main, R.id.tv_pb_text).startsWith("Starting Kiosk App in"));

        // Saving with an empty delay field stores 0.
        assertEquals(0, AppInfoModel.load(configure("", "", false)).launchDelayTime);
    }

    @Test
    public void removeClearsTheConfigurationAndUnlocks() {
        saveApp("com.example.kiosk", true, 5);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ConfigurationActivity screen = Robolectric.setupActivity(ConfigurationActivity.class);
        assertEquals("Kiosk App", ((Spinner) screen.findViewById(R.id.sp_apps)).getSelectedItem());
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_locked)).isChecked());

        screen.findViewById(R.id.btn_remove).performClick();
        // The test expects no launch after this, even though the 5 s delay stored before removal
        // has passed.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(AppInfoModel.load(screen).isExist());
        assertFalse(AppConfigModel.isKioskModeActive(screen));
        assertEquals("Unlocked", text(main, R.id.tv_status));
        assertNull(started(main));
    }
}
