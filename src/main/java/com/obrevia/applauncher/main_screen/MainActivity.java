/*
 * Runs a kiosk-style launcher screen that reads the saved AppInfo, shows its name and lock status,
 * and starts the chosen package after a countdown of launchDelayTime seconds. onCreate builds the
 * view, asks for overlay permission and registers a local receiver that reruns applyConfiguration
 * on UPDATE_UI_ACTION. onStart applies the configuration and, while the kiosk flag in preferences
 * is set, adds a touch-swallowing strip over the status bar. A long press on the version label
 * opens UnlockDialog, and a correct password comes back through onAccessGranted to open
 * ConfigurationActivity. onDestroy undoes the receiver, timer and overlay.
 */
package com.obrevia.applauncher.main_screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.obrevia.applauncher.R;
import com.obrevia.applauncher.configuration_screen.ConfigurationActivity;
import com.obrevia.applauncher.data.AppInfo;
import com.obrevia.applauncher.databinding.ActivityMainBinding;
import com.obrevia.applauncher.main_screen.dialogs.UnlockDialog;
import com.obrevia.applauncher.model.AppConfigModel;
import com.obrevia.applauncher.model.AppInfoModel;
import com.obrevia.applauncher.ui.KioskModeViewGroup;
import com.obrevia.applauncher.utils.SystemInfoUtils;

public class MainActivity extends FragmentActivity implements UnlockDialog.UnlockDialogListener {

    /**
     * Action that local broadcasts must carry to make this screen reload the stored configuration
     * and restart its countdown.
     */
    public static final String UPDATE_UI_ACTION = "UPDATE_UI_ACTION";
    /**
     * Request code for the overlay settings screen; onActivityResult checks permission again on
     * return, so the settings screen reopens for as long as permission is still missing.
     */
    public static final int REQUEST_DRAW_OVERLAY = 1027;

    private ActivityMainBinding binding;
    private KioskModeViewGroup kioskModeViewGroup;
    /**
     * Kept so that a new configuration or onDestroy can cancel a launch that is still pending.
     */
    private CountDownTimer countDownTimer;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyConfiguration();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);

        // Shows the saved name at once; applyConfiguration sets it again later only when the
        // stored entry exists.
        binding.tvLockingAppName.setText(AppInfoModel.load(this).name);
        binding.tvAppName.setText(generateAppNameText());

        // The stored password is reloaded at each press, so a changed password takes effect
        // without restarting the screen.
        binding.tvAppName.setOnLongClickListener(v -> {
            showUnlockDialog(AppInfoModel.load(MainActivity.this).pass);
            return true;
        });

        checkDrawOverlayPermission();
        registerReceivers();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to this screen, so each return restarts the launch
        // countdown and rechecks the overlay.
        applyConfiguration();
        lockStatusBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        // Without cancelling, onFinish could still fire and launch the app after this activity is
        // gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The overlay is added straight to the window manager, not to this layout, so it stays on
        // screen unless removed here.
        if (kioskModeViewGroup != null) {
            getWindowManager().removeViewImmediate(kioskModeViewGroup);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DRAW_OVERLAY) {
            checkDrawOverlayPermission();
        }
    }

    /**
     * Empty body, so the back key cannot leave this screen.
     */
    @Override
    public void onBackPressed() { }

    @Override
    public void onAccessGranted() {
        startConfigurationScreen();
    }

    /**
     * From API 23 drawing overlays needs the user's consent in settings; below that no check is
     * made here.
     */
    private void checkDrawOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_DRAW_OVERLAY);
        }
    }

    /**
     * The UI is updated before the countdown starts; this method only switches the kiosk flag on
     * and does not clear it when the app is unlocked.
     */
    private void applyConfiguration() {
        final AppInfo appInfo = AppInfoModel.load(MainActivity.this);
        if (appInfo != null) {
            updateUi(appInfo);
            if (appInfo.isLocked) {
                AppConfigModel.setKioskModeStatus(MainActivity.this, true);
            }
            launchAppWithDelay(appInfo);
        }
    }

    /**
     * Cancelling first and hiding the progress views means that repeated calls, such as onStart
     * followed by a broadcast, leave only one countdown running.
     */
    private void launchAppWithDelay(AppInfo appInfo) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            dismissProgressDialog();
        }
        // With no package chosen nothing is launched and no progress is shown.
        if (!TextUtils.isEmpty(appInfo.packageName)) {
            // For example, a launchDelayTime of 5 gives 5000 ms, with a tick about every 1000 ms.
            long totalDelayInMillis = appInfo.launchDelayTime * 1000;
            showProgressDialog(getString(R.string.starting_app));
            countDownTimer = new CountDownTimer(totalDelayInMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division rounds down, so the first tick near 4999 ms left shows 4.
                    showProgressDialog(String.format(getString(R.string.starting_app), appInfo.name, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    dismissProgressDialog();
                    launchApp(appInfo.packageName);
                }
            };
            countDownTimer.start();
        }
    }

    private void launchApp(String packageName) {
        // Returns null when the package is missing or has no launcher activity, which leads to the
        // toast.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.selected_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void lockStatusBar() {
        if (AppConfigModel.isKioskModeActive(this)) {
            // Only one overlay is kept; onStart runs again each time the activity returns
            if (kioskModeViewGroup == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
                kioskModeViewGroup = preventStatusBarExpansion(this, getWindowManager());
            }
        } else if (kioskModeViewGroup != null) {
            getWindowManager().removeViewImmediate(kioskModeViewGroup);
            kioskModeViewGroup = null;
        }
    }

    private void updateUi(AppInfo appInfo) {
        // For an entry that does not exist, the name is left as it is and the status reads
        // unlocked whatever isLocked holds.
        if (appInfo.isExist()) {
            binding.tvLockingAppName.setText(appInfo.name);
            setLockStatusText(appInfo.isLocked);
        } else {
            setLockStatusText(false);
        }
    }

    private void setLockStatusText(boolean isLocked) {
        if (isLocked) {
            binding.tvStatus.setText(R.string.locked);
        } else {
            binding.tvStatus.setText(R.string.unlocked);
        }
    }

    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(UPDATE_UI_ACTION));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    private void showProgressDialog(String msg) {
        binding.tvPbText.setText(msg);
        binding.tvPbText.setVisibility(View.VISIBLE);
        binding.pb.setVisibility(View.VISIBLE);
    }

    private void dismissProgressDialog() {
        binding.tvPbText.setVisibility(View.GONE);
        binding.pb.setVisibility(View.GONE);
    }

    private void showUnlockDialog(String password) {
        // The activity is passed as listener here; after recreation the dialog takes it from
        // getActivity instead.
        new UnlockDialog()
                .setPassword(password)
                .setListener(this)
                .show(getSupportFragmentManager(), "");
    }

    /**
     * Prevents the user from expanding the status bar.
     *
     * @param context       The app's context.
     * @param manager       To manage the new view.
     */
    public KioskModeViewGroup preventStatusBarExpansion(Context context, WindowManager manager) {
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        // A system window type layered above ordinary app windows, so the strip lies over the
        // status bar.
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        // Not focusable keeps key input on the windows below, not touch modal lets touches outside
        // the strip pass through, and layout-in-screen lets it cover the status bar area.
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        // Reads the platform's status_bar_height dimension; if it is not found the height is 0 and
        // the strip covers nothing.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            localLayoutParams.height = context.getResources().getDimensionPixelSize(resId);
        } else {
            localLayoutParams.height = 0;
        }

        localLayoutParams.format = PixelFormat.TRANSLUCENT;

        // This view intercepts every touch, so swipes that start in the strip never reach the
        // status bar.
        KioskModeViewGroup kioskModeViewGroup = new KioskModeViewGroup(context);

        manager.addView(kioskModeViewGroup, localLayoutParams);

        return kioskModeViewGroup;
    }

    private void startConfigurationScreen() {
        Intent intent = new Intent(this, ConfigurationActivity.class);
        startActivity(intent);
    }

    private String generateAppNameText() {
        // The version part is empty when SystemInfoUtils cannot read it.
        return String.format(getString(R.string.app_name_with_version), SystemInfoUtils.getAppVersion(this));
    }
}
