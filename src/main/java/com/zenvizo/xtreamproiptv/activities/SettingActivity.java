package com.zenvizo.xtreamproiptv.activities;

import androidx.appcompat.app.AppCompatActivity;

/** A screen the profile opens; nothing in this program says what it shows beyond being opened. */
public class SettingActivity extends AppCompatActivity {
}
