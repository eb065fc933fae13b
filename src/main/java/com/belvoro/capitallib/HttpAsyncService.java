/*
 * Adds verbose log lines around creation, binding and destruction; all other behaviour is
 * inherited from AbstractHttpAsyncService.
 */
package com.belvoro.capitallib;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elnoren.http.module.AbstractHttpAsyncService;

public class HttpAsyncService extends AbstractHttpAsyncService {

    /**
     * Holds the fully qualified class name, the same string that initGlobalVariables assigns to
     * ConstantModule.HttpServerAction.
     */
    private String ACTION = HttpAsyncService.class.getName();
    public static final String TAG = "HttpAsyncService";

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate " + ACTION);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }
}
