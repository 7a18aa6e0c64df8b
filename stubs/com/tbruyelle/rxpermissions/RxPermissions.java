/*
 * Stand-in for the RxPermissions library, which no registry here serves: only the members the app calls.
 * request() emits true when every permission asked for is granted; otherwise it asks the Activity for them
 * and emits false.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import rx.Observable;

public class RxPermissions {

    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, permissions, 0);
                // Emits false right after asking; RxPermissions instead waits for the user's
                // answer and emits whether all are granted.
                return Observable.just(false);
            }
        }
        return Observable.just(true);
    }
}
