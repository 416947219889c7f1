/*
 * A launcher that shows nothing itself. It starts or refreshes the guard, opens the guide at step
 * 0 until the guide has been finished and at step 6 after, then finishes so it leaves no screen
 * behind.
 */
package com.branenia.guard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.branenia.guard.core.GuardService;
import com.branenia.guard.data.Cfg;

/**
 * Launcher: starts the guard and opens the guide, at its intro until it has been finished and at
 * the checkup (step 6) after that.
 */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        GuardService.start(this);
        startActivity(new Intent(this, GuideActivity.class).putExtra(GuideActivity.EXTRA_STEP, Cfg.guided() ? 6 : 0));
        finish();
    }
}
