/*
 * Starts the app: readies the shared key-value store, records the installed version code in it as
 * text, and puts the home page fragment in as the whole content view.
 */
package com.eltevan.haitao;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.eltevan.haitao.fragment.HomePageFragment;
import com.eltevan.haitao.view.LocalStorage;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any LocalStorage get or set, since its preferences field stays null
        // until init runs.
        LocalStorage.init(this);
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            LocalStorage.set("versionCode_packInfo", String.valueOf(versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // After recreation the fragment manager restores the fragment by itself, so adding it
        // again would stack a second home page.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HomePageFragment())
                    .commit();
        }
    }
}
