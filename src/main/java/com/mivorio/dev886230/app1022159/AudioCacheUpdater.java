package com.mivorio.dev886230.app1022159;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
