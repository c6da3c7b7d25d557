package it.fenletec.gea5.activities.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens. Tasks run their status updates on it.
 */
public class BaseActivity extends AppCompatActivity {
}
