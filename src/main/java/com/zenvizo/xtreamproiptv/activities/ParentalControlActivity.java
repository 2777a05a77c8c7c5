/*
 * The fragment fills android.R.id.content, so the activity needs no layout of its own. It is added
 * only on first creation, because after recreation the fragment manager restores it.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.fragments.ParentalPasswordFragment;

/** Hosts the form that changes the parental control password. */
public class ParentalControlActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ParentalPasswordFragment.Companion.newInstance())
                    .commit();
        }
    }
}
