package com.italiano.iglass;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    public static int counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
