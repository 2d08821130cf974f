/*
 * Makes a plain Activity a LifecycleOwner by keeping its own LifecycleRegistry and attaching
 * androidx's ReportFragment, which feeds the activity's lifecycle events into that registry. Key
 * dispatch first touches KeyEventHelper so its static state is set up before any key is handled.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

import input.KeyEventHelper;

import java.lang.reflect.Field;

public class LifecycleActivity extends Activity implements LifecycleOwner {

    public LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // add the lifecycle reporting fragment only once per activity
        FragmentManager fragmentManager = getFragmentManager();
        // The tag is the one androidx's lifecycle dispatcher uses, so a fragment already added
        // under it is reused rather than duplicated.
        if (fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction()
                    .add(new ReportFragment(), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // Runs the commit immediately so the fragment is attached before onCreate returns and
            // receives the following start and resume.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        // Drops the registry to CREATED before state is saved, so observers stop treating the
        // activity as started from this point on.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(b);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getWindow().getDecorView() != null) {
            // only touches the helper class so that it gets initialised
            Field field = KeyEventHelper.reflectedField;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (getWindow().getDecorView() != null) {
            // only touches the helper class so that it gets initialised
            Field field = KeyEventHelper.reflectedField;
        }
        return super.dispatchKeyShortcutEvent(event);
    }
}
