package it.fenletec.gea5.activities.lockpin;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;

/**
 * The PIN lock. It closes only when the PIN of the user settings is entered.
 */
public class LockPinActivity extends BaseActivity {
    private EditText pinEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pin);

        pinEdit = findViewById(R.id.lock_pin_value);
        Button unlock = findViewById(R.id.lock_pin_unlock);
        unlock.setOnClickListener(v -> {
            if (pinEdit.getText().toString().equals(AppContext.UserSettings.pin)) {
                finish();
            } else {
                pinEdit.setText("");
                pinEdit.setError("PIN errato");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // the lock is left only with the PIN
    }
}
