package com.italiano.iglass;

import android.app.Activity;
import android.os.Bundle;

import unnamed.LifecycleHolder;
import unnamed.WebhookSettings;

public class MainActivity extends Activity {
    public static int counter;
    public final WebhookSettings webhookSettings = new WebhookSettings();
    public final LifecycleHolder lifecycle = new LifecycleHolder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
