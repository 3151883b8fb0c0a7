/*
 * The example host: an Activity that joins MeridianAccessGate as the README says, with views made
 * in code (no manifest, no resources). It has no features of its own.
 */
package io.meridian.access;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ExampleActivity extends Activity {
    /**
     * Package-private so the tests can reach it as activity.gate; it stays null until the end of
     * onCreate.
     */
    MeridianAccessGate gate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(new EditText(this));
        // Each lambda reads the gate field when its button is clicked, not when it is built, so
        // creating the gate after the buttons is fine.
        content.addView(button("Turn protection on", () -> gate.requestEnable()));
        content.addView(button("Turn protection off", () -> gate.requestDisable()));
        content.addView(button("Lock now", () -> gate.lockNow()));
        setContentView(content);
        // Built after setContentView, so the content view is already in place when the gate is
        // created.
        gate = new MeridianAccessGate(this);
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        gate.onResume();
    }

    @Override
    protected void onPause() {
        gate.onPause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        gate.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The gate returns false for a request code it did not start (j3 passes code + 1 and gets
        // false), and only those results reach the superclass.
        if (!gate.onActivityResult(requestCode, resultCode)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The default Back would finish the Activity; while the cover shows, the gate returns true
        // instead (j2 sees the task moved to back, not finishing), and once uncovered it returns
        // false.
        if (!gate.onBackPressed()) super.onBackPressed();
    }
}
