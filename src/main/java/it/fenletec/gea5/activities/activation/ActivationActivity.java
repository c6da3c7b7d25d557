package it.fenletec.gea5.activities.activation;

import android.os.Bundle;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;

/**
 * The activation screen: it tells that the terminal has not been activated yet.
 */
public class ActivationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
    }
}
