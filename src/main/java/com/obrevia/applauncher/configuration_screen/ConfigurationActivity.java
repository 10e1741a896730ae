/*
 * Shows the settings screen for the launched app. It lists every launcher activity on the device
 * in a spinner, preselects the stored one, and fills the delay and lock fields from the stored
 * AppInfo. Save writes the edited choices back through AppInfoModel and Remove clears them. Both
 * then set the kiosk mode flag, broadcast MainActivity.UPDATE_UI_ACTION so the main screen
 * refreshes, and finish.
 */
package com.obrevia.applauncher.configuration_screen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.obrevia.applauncher.R;
import com.obrevia.applauncher.data.AppInfo;
import com.obrevia.applauncher.databinding.ActivityConfigurationBinding;
import com.obrevia.applauncher.main_screen.MainActivity;
import com.obrevia.applauncher.model.AppConfigModel;
import com.obrevia.applauncher.model.AppInfoModel;
import com.obrevia.applauncher.utils.EncriptionUtils;

import java.util.List;

public class ConfigurationActivity extends Activity {

    private ActivityConfigurationBinding binding;
    /**
     * Kept in the same order as the spinner entries, so a spinner position indexes the matching
     * ResolveInfo in save.
     */
    private List<ResolveInfo> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_configuration);

        final AppInfo appInfo = AppInfoModel.load(this);
        apps = getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        ArrayAdapter<String> appNames = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        binding.spApps.setAdapter(appNames);
        for (ResolveInfo app : apps) {
            appNames.add(app.loadLabel(getPackageManager()).toString());
            if (app.activityInfo.packageName.equals(appInfo.packageName)) {
                // Selects the entry just added; if several activities share the stored package,
                // the last one wins.
                binding.spApps.setSelection(appNames.getCount() - 1);
            }
        }
        binding.etDelay.setText(String.valueOf(appInfo.launchDelayTime));
        binding.cbLocked.setChecked(appInfo.isLocked);

        binding.btnSave.setOnClickListener(v -> save(appInfo));
        binding.btnRemove.setOnClickListener(v -> remove());
    }

    private void save(AppInfo appInfo) {
        appInfo.name = (String) binding.spApps.getSelectedItem();
        // Name and package are read from the same position, which holds only while apps and the
        // adapter stay in the same order.
        appInfo.packageName = apps.get(binding.spApps.getSelectedItemPosition()).activityInfo.packageName;
        String delay = binding.etDelay.getText().toString();
        // An empty delay field is stored as 0; any other text goes through Long.parseLong.
        appInfo.launchDelayTime = TextUtils.isEmpty(delay) ? 0 : Long.parseLong(delay);
        String password = binding.etPassword.getText().toString();
        // A blank password field keeps the stored hash, so saving without typing a password leaves
        // the old one in place.
        if (!TextUtils.isEmpty(password)) {
            appInfo.pass = EncriptionUtils.getMD5(password);
        }
        appInfo.isLocked = binding.cbLocked.isChecked();
        AppInfoModel.save(this, appInfo);
        applyAndClose(appInfo.isLocked);
    }

    private void remove() {
        AppInfoModel.remove(this);
        // Removing always switches kiosk mode off, whatever was stored before.
        applyAndClose(false);
    }

    private void applyAndClose(boolean isLocked) {
        AppConfigModel.setKioskModeStatus(this, isLocked);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MainActivity.UPDATE_UI_ACTION));
        finish();
    }
}
