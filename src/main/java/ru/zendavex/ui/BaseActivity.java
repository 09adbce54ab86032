package ru.zendavex.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the start, login, registration and password screens. They use only what
 * AppCompatActivity gives (action bar, content view, transitions, navigate up).
 */
public class BaseActivity extends AppCompatActivity {
}
