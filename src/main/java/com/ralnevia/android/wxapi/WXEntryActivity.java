package com.ralnevia.android.wxapi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralnevia.android.WxIntentDispatcher;

/**
 * WeChat callbacks land on this activity; it shows nothing and exists only to relay the intent.
 */
public class WXEntryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hand the incoming WeChat intent over and close right away.
        WxIntentDispatcher.from(this).dispatch(this.getIntent());
        // Finishing inside onCreate means no screen flashes up.
        finish();
    }
}
