package it.fenletec.gea5.activities.reading;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * Base of the reading screen's fragments. It loads the lettura of argument "p_lettura_idx" (the
 * lettura_id) before the subclass' onCreate body runs; every fragment of the screen gets the same
 * instance, the one in ReadingContext.
 */
public class ReadingBaseFragment extends Fragment {

    protected static final String ARG_LETTURA_IDX = "p_lettura_idx";

    public int letturaIdx;
    public Lettura lettura;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            letturaIdx = getArguments().getInt(ARG_LETTURA_IDX);
        }
        lettura = ReadingContext.loadLettura(letturaIdx);
    }

    /** Called when the fragment's lettura is shown; subclasses (re)fill their views. */
    public void loadFragment() {
        Log.d("LOG_READING_BASE", "LOAD FRAGMENT lettura " + letturaIdx);
    }

    /** True while this fragment's lettura is the one being worked on. */
    public boolean isLetturaActive() {
        Lettura current = ReadingContext.getCurrentLettura();
        return lettura != null && current == lettura;
    }

    public Context getActivityFrag() {
        return getActivity();
    }

    public boolean hasModifiedData() {
        return false;
    }

    public boolean validateData() {
        return true;
    }

    public void saveCurrentFragment() {
    }

    public void requestFocus() {
    }
}
