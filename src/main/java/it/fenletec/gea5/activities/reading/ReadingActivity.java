/*
 * Shows and saves one lettura. onCreate loads it through ReadingContext before super.onCreate, and
 * on a fresh start it adds one content fragment per rilevazione plus the census fragment under
 * fixed tags. onStart focuses the first of them once. getReadingFragments finds the fragments
 * again by tag. saveLettura validates all of them first, then saves each one, marks the lettura as
 * read, saves its rilevazioni and the lettura itself, and sends the local broadcast that refreshes
 * the main list.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.reading.content.ReadingContentLetturaFragment;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.reading.ReadingConfigHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading screen of one lettura (intent extra {@link #EXTRA_LETTURA_ID}): one
 * ReadingContentLetturaFragment per rilevazione and the census position fragment. Saving stores
 * what each fragment holds, then the lettura as read.
 */
public class ReadingActivity extends BaseActivity {

    public static final String EXTRA_LETTURA_ID = "lettura_id";

    /**
     * The tags are how the fragments are found again: rilevazione i lives under this prefix plus
     * i, so creation and lookup must build the same tags.
     */
    private static final String TAG_RILEVAZIONE = "rilevazione_";
    private static final String TAG_CENSIMENTO = "censimento";

    private Lettura lettura;
    private boolean mFocusRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lettura is read before the fragments are (re)created, so they all share it.
        int letturaId = getIntent().getIntExtra(EXTRA_LETTURA_ID, 0);
        ReadingContext.clear();
        // A missing extra gives id 0.
        lettura = ReadingContext.loadLettura(letturaId);
        super.onCreate(savedInstanceState);

        // Unknown id: a toast and finish, and the return skips the layout and the fragments.
        if (lettura == null) {
            Toast.makeText(this, R.string.reading_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_reading);
        setTitle(R.string.reading_title);

        // On recreation the fragment manager restores the fragments under their tags, so they are
        // added only on a fresh start; otherwise the focus flag is set so that onStart does not
        // move the focus again.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < lettura.Rilevazioni.size(); i++) {
                transaction.add(R.id.reading_fragments,
                        ReadingContentLetturaFragment.newInstance(lettura.lettura_id, i,
                                ReadingConfigHelper.getConfigViewLettura()),
                        TAG_RILEVAZIONE + i);
            }
            transaction.add(R.id.reading_fragments,
                    CustomReadingCensimentoPositionFragment.newInstance(lettura.lettura_id),
                    TAG_CENSIMENTO);
            transaction.commit();
        } else {
            mFocusRequested = true;
        }

        findViewById(R.id.reading_button_save).setOnClickListener(v -> saveLettura());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragments' views exist from here on.
        if (!mFocusRequested) {
            mFocusRequested = true;
            // The first entry is rilevazione 0, or the census fragment when there are no
            // rilevazioni.
            List<ReadingBaseFragment> fragments = getReadingFragments();
            if (!fragments.isEmpty()) {
                fragments.get(0).requestFocus();
            }
        }
    }

    private List<ReadingBaseFragment> getReadingFragments() {
        FragmentManager fm = getSupportFragmentManager();
        List<ReadingBaseFragment> fragments = new ArrayList<>();
        // Order: rilevazioni by index, census last; tags with no matching fragment are skipped.
        for (int i = 0; i < lettura.Rilevazioni.size(); i++) {
            Fragment f = fm.findFragmentByTag(TAG_RILEVAZIONE + i);
            if (f instanceof ReadingBaseFragment) fragments.add((ReadingBaseFragment) f);
        }
        Fragment f = fm.findFragmentByTag(TAG_CENSIMENTO);
        if (f instanceof ReadingBaseFragment) fragments.add((ReadingBaseFragment) f);
        return fragments;
    }

    /**
     * Every fragment is validated before any is saved: the first failure gets the focus and
     * nothing is written.
     */
    void saveLettura() {
        List<ReadingBaseFragment> fragments = getReadingFragments();
        for (ReadingBaseFragment fragment : fragments) {
            if (!fragment.validateData()) {
                fragment.requestFocus();
                return;
            }
        }

        boolean letta = false;
        // With |= the method runs hasModifiedData on every fragment, and each fragment is saved
        // whatever the others return; e.g. no changes anywhere leave letta false, so
        // lettura_eseguita becomes "N".
        for (ReadingBaseFragment fragment : fragments) {
            letta |= fragment.hasModifiedData();
            fragment.saveCurrentFragment();
        }

        lettura.stato = "LET";
        lettura.data_lettura = JavaHelper.getCurrentDateString();
        lettura.lettura_eseguita = letta ? "E" : "N";
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
            // A time that is already set is kept; only empty ones get the current time.
            if (JavaHelper.isNullOrEmpty(rilevazione.ora_lettura)) {
                rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();
            }
            rilevazione.save();
        }

        // Runs after the fragments and rilevazioni are saved and before lettura.save().
        ReadingHelper.prepareLetturaForSave(lettura);
        lettura.save();
        LogHelper.logLettura(lettura);
        Log.d("SAVING READING", "Lettura salvata " + lettura.lettura_id);

        // Same action that MainActivity listens for, so its list reloads.
        Intent intent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
        intent.putExtra("id", lettura.lettura_id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Toast.makeText(this, R.string.reading_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
