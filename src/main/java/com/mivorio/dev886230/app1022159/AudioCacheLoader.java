package com.mivorio.dev886230.app1022159;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
