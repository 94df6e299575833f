package com.alvetia.forge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The started service MainActivity starts when it is created; nothing binds to it.
 */
public class MyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
