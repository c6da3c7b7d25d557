/*
 * Shows one measurement (rilevazione) of a reading (lettura) as an editable field, with a meter
 * thumbnail, an optional previous-reading line and a label taken from the config or the
 * measurement type. Edits pass through mEditTextWatcher, which writes the text back into the
 * measurement, posts a ReadingContentMessageEvent on the EventBus and, for A, R, EA and P phase
 * types, recomputes a sum kept in SharedPreferences. Fragments for the matching AT, RT, EAT and PT
 * types of the same lettura pick up that sum through a preference listener keyed on a change
 * counter. Incoming events let a parent measurement show the sum of its children and lock its
 * field. onCreate resolves rilevazione from the inherited lettura, and initView then runs from
 * onCreateView or from loadFragment, whichever finds the view inflated and the mHasToLoad flag
 * set.
 */
package it.fenletec.gea5.activities.reading.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

public class ReadingContentLetturaFragment extends ReadingBaseFragment {

    /**
     * Argument keys for newInstance and onCreate; ARG_LETTURA_IDX comes from ReadingBaseFragment.
     */
    private static final String ARG_RILEVAZIONE_IDX = "p_rilev_idx";
    private static final String ARG_CONFIG = "p_config";
    /**
     * Name of the private preferences file that holds the phase sums and their counters, keyed per
     * lettura id and shared by every instance of this fragment.
     */
    private static final String SHARED_PREF_TOT_SUM = "Totalizzatori_Shared";

    /**
     * Opened in onCreate; listener holds the single total-type listener registered by initView, so
     * it can be unregistered before a new one replaces it.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    private int rilevazioneIdx;
    private View mRootView;
    private ReadingConfigViewLettura config;
    private EditText mEditTextValue;
    private TextView mLastReadingText;
    private LetturaRilevazione rilevazione;
    /**
     * Maps a config label to its string value, parsed from rilevazione.lettura_map; initView sets
     * it only when config.Label is not "Lettura Contatore".
     */
    private HashMap mReadingMap;
    /**
     * True until loadFragment has run initView on an inflated view; onCreateView runs initView
     * only while it is still true.
     */
    private boolean mHasToLoad = true;
    /**
     * Set true only around the setText in onEvent, so afterTextChanged stores the computed total
     * without posting a new event.
     */
    private boolean stopEventPropagation; // evita di notificare le proprie modifiche

    /**
     * Android recreates fragments through a public no-argument constructor, so all state must come
     * from the arguments bundle filled by newInstance.
     */
    public ReadingContentLetturaFragment() {

    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param idx indice della lettura
     * @param rilevazioneIdx indice della rilevazione nella lettura
     * @param pconfig configurazione della vista
     * @return A new instance of fragment ReadingContentLetturaFragment.
     */
    public static ReadingContentLetturaFragment newInstance(int idx, int rilevazioneIdx, ReadingConfigViewLettura pconfig) {
        ReadingContentLetturaFragment fragment = new ReadingContentLetturaFragment();
        Log.d("LOG_DB_QUERY", "ReadingContentLetturaFragment newInstance" +
                " id=" + rilevazioneIdx +
                " letturaID= " + idx);
        // The indices are set on the instance directly and also saved in the arguments bundle, from
        // which onCreate reads them again when the system recreates the fragment.
        fragment.letturaIdx = idx;
        fragment.rilevazioneIdx = rilevazioneIdx;
        Bundle args = new Bundle();
        args.putInt(ARG_LETTURA_IDX, idx);
        args.putInt(ARG_RILEVAZIONE_IDX, rilevazioneIdx);
        // Stored as Serializable and cast back in onCreate, so ReadingConfigViewLettura must stay
        // Serializable.
        args.putSerializable(ARG_CONFIG, pconfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after attach, so getContext() has a value here; the file is shared by all fragments
        // of the app process in MODE_PRIVATE.
        sharedPreferences = getContext().getSharedPreferences(SHARED_PREF_TOT_SUM, Context.MODE_PRIVATE);

        if (getArguments() != null) {
            rilevazioneIdx = getArguments().getInt(ARG_RILEVAZIONE_IDX);

            // lettura comes from ReadingBaseFragment; when it is null, or the index is out of
            // range, rilevazione stays null and only a log line is written.
            if (lettura != null) {

                // Example: with three measurements, index 2 selects the last one and index 3 takes
                // the logging branch.
                if (lettura.Rilevazioni.size() > 0 && rilevazioneIdx < lettura.Rilevazioni.size()) {
                    rilevazione = lettura.Rilevazioni.get(rilevazioneIdx);

                    Log.d("LOG_DB_QUERY", "RILEVAZIONE " +
                            "id=" + rilevazione.rilevazione_id +
                            " letturaID= " + rilevazione.let_lettura_id + " VALORE= " + rilevazione.lettura);

                } else {
                    Log.d("GEA_LOG_DEBUG", "onCreate Corrispondenza mancante tra lettura nella content e creazione cella lettura " +
                            letturaIdx +
                            " rilevazione id = " + rilevazioneIdx +
                            " rilevazioni size " + lettura.Rilevazioni.size());
                }

            } else {
                Log.d("GEA_LOG_DEBUG", "LETTURA IS NULLA");
            }
            // Read whether or not lettura was found; initView reads config.LastReading and
            // config.Label, so it needs a config in the arguments.
            config = (ReadingConfigViewLettura) getArguments().getSerializable(ARG_CONFIG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_reading_content_lettura, container, false);

        // Store the editText reference
        mEditTextValue = mRootView.findViewById(R.id.contentReadValue);
        // The watcher is attached before initView fills the field, so the initial setText calls in
        // initView also run it.
        mEditTextValue.addTextChangedListener(mEditTextWatcher);

        if (mHasToLoad) {
            initView(mRootView);
        }

        return mRootView;
    }

    private void initView(final View view) {

        // se ultima lettura disabilitata, nascondo il layout
        mLastReadingText = view.findViewById(R.id.contentReadingActLastReading);


        if (config.LastReading) {

            // leggo la rilevazione per ottenere ultima lettura e data ultima lettura
            // The line is shown only when there is a previous reading date. Otherwise it is
            // hidden.
            if (lettura.data_lettura_precedente_ente != null &&
                    !lettura.data_lettura_precedente_ente.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Ultima lettura: ");
                sb.append(rilevazione.lettura_precedente_ente);
                sb.append(" (");
                sb.append(lettura.data_lettura_precedente_ente);
                sb.append(")");
                mLastReadingText.setText(sb.toString());
            } else {
                mLastReadingText.setVisibility(View.GONE);
            }

        } else {
            mLastReadingText.setVisibility(View.GONE);
        }
        // costruisco il nome per le thumb dalla fornitura
        String thumbName = "thumb_contatore_".concat(lettura.fornitura.toLowerCase());
        Resources mResources = getResources();
        int resourceId = mResources.
                getIdentifier(thumbName, "drawable", "it.fenletec.gea5");

        ImageView thumb = view.findViewById(R.id.singola_lettura_thumb);

        TipoRilevazione tipoRilevazione;
        //Ricerco il tipo_ril di questa rilevazione
        Log.d("LOG_DB_QUERY", "RILEVAZIONE " +
                "id=" + rilevazione.rilevazione_id +
                " letturaID= " + rilevazione.let_lettura_id + " tipo= " + rilevazione.tipo_rilevazione);

        // A null type skips the Cr/Ct thumbnail suffix, the type label and the length limit below.
        tipoRilevazione = ReadingDataCache.getTipoRilevazioneById(rilevazione.tipo_rilevazione);


        // trovo tipo_rilevazione x questa rilevazione
        if (tipoRilevazione != null) {
            // se tipo_rilevazione non vuoto ed e' Ct o Cr, imposto nome della thumb
            if (!JavaHelper.isNullOrEmpty(tipoRilevazione.tipo_rilevazione)
                    &&
                    (tipoRilevazione.tipo_rilevazione.equalsIgnoreCase("Cr")
                            ||
                            tipoRilevazione.tipo_rilevazione.equalsIgnoreCase("Ct")
                    )
            ) {
                // Example: type "CR" turns "thumb_contatore_gas" into "thumb_contatore_gas_cr";
                // resourceId is replaced even when that lookup returns 0.
                thumbName = thumbName.concat("_").concat(tipoRilevazione.tipo_rilevazione.toLowerCase());
                resourceId = mResources.
                        getIdentifier(thumbName, "drawable", "it.fenletec.gea5");
            }

            // imposto il valore della label con l'etichetta della rilevazione
            if (!JavaHelper.isNullOrEmpty(tipoRilevazione.etichetta)) {
                ((TextView) view.findViewById(R.id.contentReadLabel)).
                        setText(tipoRilevazione.etichetta);
            }
            //se è stata definita una lunghezza massima per la rilevazione, blocco su quella la max lunghezza del campo EditText
            if (rilevazione.lunghezza_max > 0) {
                // setFilters replaces any filters on the field with this single length filter; a
                // lunghezza_max of zero or less leaves the field without a length limit.
                InputFilter[] maxLength = new InputFilter[1];
                maxLength[0] = new InputFilter.LengthFilter(rilevazione.lunghezza_max);
                mEditTextValue.setFilters(maxLength);
            }
        }

        //Individuo l'appalto per conoscere se sono ammessi i decimali e in base al valore, setto la mask
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        if (appalto != null) {
            // Only flag 0 limits input to digits, which blocks a decimal separator and a sign; any
            // other value, or a missing appalto, keeps the layout's key listener.
            if (appalto.flag_richiesti_decimali == 0)
                mEditTextValue.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        }

        // Set after the Cr/Ct check so the type-specific drawable wins over the generic one.
        thumb.setImageResource(resourceId);
        Log.d("LOG_DB_QUERY", "RILEVAZIONE " +
                "id=" + rilevazione.rilevazione_id +
                " letturaID= " + rilevazione.let_lettura_id + " VALORE= " + rilevazione.lettura);
        Log.d("LOG_DB_QUERY", "AFTER SET TEXT RILEVAZIONE " +
                "id=" + rilevazione.rilevazione_id +
                " letturaID= " + rilevazione.let_lettura_id + " VALORE= " + rilevazione.lettura +
                " VALOR SETTATO= " + mEditTextValue.getText().toString());

        // Under any label other than "Lettura Contatore", the value lives in lettura_map under
        // config.Label, and this label text replaces the type etichetta set above.
        if (!"Lettura Contatore".equals(config.Label)) {

            if (JavaHelper.isNullOrEmpty(rilevazione.lettura_map)) {
                mReadingMap = new HashMap();
            } else {
                mReadingMap = UtilityHelper.fromStringToMap(rilevazione.lettura_map);
            }

            ((TextView) view.findViewById(R.id.contentReadLabel)).
                    setText(config.Label);

            String mapVal = (String) mReadingMap.get(config.Label);

            Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + rilevazione.rilevazione_id
                    + " letturaID= " + rilevazione.let_lettura_id
                    + " VALORE= " + rilevazione.lettura
                    + " VALORE CONFIG MAP= " + mapVal);
            // setText runs mEditTextWatcher, which copies the text into rilevazione.lettura when
            // the lettura is active.
            mEditTextValue.setText((JavaHelper.isNullOrEmpty(mapVal)) ? "" : mapVal);

        }

        // For a total type, the old listener is removed first because initView can run more than
        // once, from onCreateView and again from loadFragment. The new one is kept in a field
        // because SharedPreferences does not hold a strong reference to registered listeners.
        if(rilevazione.tipo_rilevazione.equals("AT"))
        {
            if(listener != null) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
            }
            listener= (sharedPreferences, key) -> {
                // Only the counter key triggers a refresh. The sum is read from AT_ plus the
                // lettura id and is "" when the phase fragments removed it, which empties the
                // field. This setText runs the watcher, which posts an event, but AT is not a
                // phase type, so it causes no new sum.
                if(key.equals("COUNTER_AT_"+lettura.lettura_id)) {
                    String changedSum = sharedPreferences.getString("AT_" + lettura.lettura_id,"");

                    for(int i=0; i< lettura.Rilevazioni.size(); i++) {
                        if (lettura.Rilevazioni.get(i).tipo_rilevazione.equals("AT") ) {
                            LetturaRilevazione tmpRilevazione = lettura.Rilevazioni.get(i);
                            tmpRilevazione.lettura = changedSum;
                            mEditTextValue.setText(changedSum);
                        }
                    }

                }
            };
            sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        }
        // Same scheme as AT, driven by the RT_ sum and the COUNTER_RT_ key that R1 to R3 edits
        // write.
        if(rilevazione.tipo_rilevazione.equals("RT"))
        {
            if(listener != null) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
            }
            listener= (sharedPreferences, key) -> {
                if(key.equals("COUNTER_RT_"+lettura.lettura_id)) {
                    String changedSum = sharedPreferences.getString("RT_" + lettura.lettura_id,"");

                    for(int i=0; i< lettura.Rilevazioni.size(); i++) {
                        if (lettura.Rilevazioni.get(i).tipo_rilevazione.equals("RT") ) {
                            LetturaRilevazione tmpRilevazione = lettura.Rilevazioni.get(i);
                            tmpRilevazione.lettura = changedSum;
                            mEditTextValue.setText(changedSum);
                        }
                    }

                }
            };
            sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        }
        // Same scheme as AT, driven by the EAT_ sum and the COUNTER_EAT_ key that EA1 to EA3 edits
        // write.
        if(rilevazione.tipo_rilevazione.equals("EAT"))
        {
            if(listener != null) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
            }
            listener= (sharedPreferences, key) -> {
                if(key.equals("COUNTER_EAT_"+lettura.lettura_id)) {
                    String changedSum = sharedPreferences.getString("EAT_" + lettura.lettura_id,"");

                    for(int i=0; i< lettura.Rilevazioni.size(); i++) {
                        if (lettura.Rilevazioni.get(i).tipo_rilevazione.equals("EAT") ) {
                            LetturaRilevazione tmpRilevazione = lettura.Rilevazioni.get(i);
                            tmpRilevazione.lettura = changedSum;
                            mEditTextValue.setText(changedSum);
                        }
                    }

                }
            };
            sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        }
        // Same scheme as AT, driven by the PT_ sum and the COUNTER_PT_ key that P1 to P3 edits
        // write.
        if(rilevazione.tipo_rilevazione.equals("PT"))
        {
            if(listener != null) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
            }
            listener= (sharedPreferences, key) -> {
                if(key.equals("COUNTER_PT_"+lettura.lettura_id)) {
                    String changedSum = sharedPreferences.getString("PT_" + lettura.lettura_id,"");

                    for(int i=0; i< lettura.Rilevazioni.size(); i++) {
                        if (lettura.Rilevazioni.get(i).tipo_rilevazione.equals("PT") ) {
                            LetturaRilevazione tmpRilevazione = lettura.Rilevazioni.get(i);
                            tmpRilevazione.lettura = changedSum;
                            mEditTextValue.setText(changedSum);
                        }
                    }

                }
            };
            sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        }

        // A field under another label keeps the value the map holds for it; otherwise the field
        // shows rilevazione.lettura. Setting the text also goes through mEditTextWatcher, which can
        // post an event and rewrite a total.
        if (mReadingMap == null || JavaHelper.isNullOrEmpty((String) mReadingMap.get(config.Label))) {
            mEditTextValue.setText(rilevazione.lettura);
        }

        Log.d("LOG_DB_QUERY", " END INITVIEW RILEVAZIONE " +
                "id=" + rilevazione.rilevazione_id +
                " letturaID= " + rilevazione.let_lettura_id + " VALORE= " + rilevazione.lettura + " END INIT VIEW");

    }

    @Override
    public void loadFragment() {
        // If the view already exists, initView runs now and clears the flag; otherwise the flag
        // stays set so onCreateView runs initView once inflation happens.
        super.loadFragment();
        if (mRootView != null) {
            // The view has been inflated, let's keep going
            initView(mRootView);
            mHasToLoad = false;
        } else {
            mHasToLoad = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration lasts from attach to detach; EventBus delivers each
        // ReadingContentMessageEvent to onEvent, including events this fragment posts itself.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }
    /**
     * beforeTextChanged and onTextChanged only log; all updates happen in afterTextChanged.
     */
    private TextWatcher mEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            Log.d("LOG_READING_CONTENT", "RILEVAZIONE " + rilevazione.let_lettura_id +
                    " beforeTextChanged " + charSequence.toString());
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            Log.d("LOG_READING_CONTENT", "RILEVAZIONE valore=" + rilevazione.lettura + " LET ID " + rilevazione.let_lettura_id +
                    " onTextChanged " + charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // isLetturaActive comes from the base class; an inactive lettura neither stores the
            // text nor posts an event, yet the phase sums below are still recomputed from the
            // stored values.
            if (isLetturaActive()) {
                Log.d("LOG_READING_CONTENT", "ACTIVE, TEXT READING CHANGED: " + ((null == editable) ?
                        "NULL->EMPTY" : editable.toString()));
                UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "LETTURE_DETTAGLIO: "
                        + lettura.lettura_id + " LETTURA = "
                        + ((null == editable) ? "vuota" : editable.toString()));

                // A null editable is stored as "" while the event below carries null.
                rilevazione.lettura = (editable != null) ? editable.toString() : "";

                //Non notificare i propri cambiamenti
                if (!stopEventPropagation) {
                    ReadingContentMessageEvent event = new ReadingContentMessageEvent(lettura.lettura_id, "rilevazioni",
                            (editable != null) ? editable.toString() : null);
                    // The event carries the lettura id for filtering in onEvent and the
                    // measurement id in its id field.
                    event.id = rilevazione.rilevazione_id;
                    EventBus.getDefault().post(event);
                }
            } else {
                Log.d("LOG_READING_CONTENT", "LETTURA NON ATTIVA");
            }

            // -1 marks that no phase value has parsed yet; the first successful parse resets it to
            // 0. Example: A1 "10", A2 "" and A3 "2.5" make A2 fail to parse, giving 12.5, which is
            // stored as "12.5" (12 would be stored as "12.0"). Empty or non-numeric values are
            // skipped.
            if(rilevazione.tipo_rilevazione.equals("A1")||
                    rilevazione.tipo_rilevazione.equals("A2")||
                    rilevazione.tipo_rilevazione.equals("A3"))
            {
                float sumTot=-1.f;
                for(LetturaRilevazione l :lettura.Rilevazioni)
                {
                    switch (l.tipo_rilevazione)
                    {
                        case "A1":
                        case "A2":
                        case "A3":
                            try {
                                float num = Float.parseFloat(l.lettura);
                                if(sumTot==-1) sumTot=0;
                                sumTot+=num;
                            } catch (Exception e) {
                                Log.d("ATTENZIONE","La lettura è vuota, quindi non si puo sommare il totalizzatore");
                            }
                            break;
                    }
                }
                // The counter changes in both branches, so the AT fragment always refreshes; after
                // a removal it reads "" and clears its field.
                if(sumTot!=-1)
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("AT_"+rilevazione.let_lettura_id, ""+sumTot);
                    // The counter key is written on every recompute with the stored value plus
                    // one, so listeners watching COUNTER_AT_ are notified even when the stored sum
                    // is unchanged and whichever fragment writes it.
                    editor.putInt("COUNTER_AT_"+rilevazione.let_lettura_id, sharedPreferences.getInt("COUNTER_AT_"+rilevazione.let_lettura_id, 0) + 1);
                    editor.apply();
                }
                else
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("AT_"+rilevazione.let_lettura_id);
                    editor.putInt("COUNTER_AT_"+rilevazione.let_lettura_id, sharedPreferences.getInt("COUNTER_AT_"+rilevazione.let_lettura_id, 0) + 1);
                    editor.apply();
                }
            }

            // Same sum for R1 to R3, stored under RT_ and signalled through COUNTER_RT_.
            if(rilevazione.tipo_rilevazione.equals("R1")||
                    rilevazione.tipo_rilevazione.equals("R2")||
                    rilevazione.tipo_rilevazione.equals("R3"))
            {
                float sumTot=-1.f;
                for(LetturaRilevazione l :lettura.Rilevazioni)
                {
                    switch (l.tipo_rilevazione)
                    {
                        case "R1":
                        case "R2":
                        case "R3":
                            try {
                                float num = Float.parseFloat(l.lettura);
                                if(sumTot==-1) sumTot=0;
                                sumTot+=num;
                            } catch (Exception e) {
                                Log.d("ATTENZIONE","La lettura è vuota, quindi non si puo sommare il totalizzatore");
                            }
                            break;
                    }
                }
                if(sumTot!=-1)
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("RT_"+rilevazione.let_lettura_id, ""+sumTot);
                    editor.putInt("COUNTER_RT_"+rilevazione.let_lettura_id, sharedPreferences.getInt("COUNTER_RT_"+rilevazione.let_lettura_id, 0) + 1);
                    editor.apply();
                }
                else
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("RT_"+rilevazione.let_lettura_id);
                    editor.putInt("COUNTER_RT_"+rilevazione.let_lettura_id, sharedPreferences.getInt("COUNTER_RT_"+rilevazione.let_lettura_id, 0) + 1);
                    editor.apply();
                }
            }

            // Same sum for EA1 to EA3, stored under EAT_ and signalled through COUNTER_EAT_.
            if(rilevazione.tipo_rilevazione.equals("EA1")||
                    rilevazione.tipo_rilevazione.equals("EA2")||
                    rilevazione.tipo_rilevazione.equals("EA3"))
            {
                float sumTot=-1.f;
                for(LetturaRilevazione l :lettura.Rilevazioni)
                {
                    switch (l.tipo_rilevazione)
                    {
                        case "EA1":
                        case "EA2":
                        case "EA3":
                            try {
                                float num = Float.parseFloat(l.lettura);
                                if(sumTot==-1) sumTot=0;
                                sumTot+=num;
                            } catch (Exception e) {
                                Log.d("ATTENZIONE","La lettura è vuota, quindi non si puo sommare il totalizzatore");
                            }
                            break;
                    }
                }
                if(sumTot!=-1)
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("EAT_"+rilevazione.let_lettura_id, ""+sumTot);
                    editor.putInt("COUNTER_EAT_"+rilevazione.let_lettura_id, sharedPreferences.getInt("COUNTER_EAT_"+rilevazione.let_lettura_id, 0) + 1);
                    editor.apply();
                }
                else
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("EAT_"+rilevazione.let_lettura_id);
                    editor.putInt("COUNTER_EAT_"+rilevazione.let_lettura_id, sharedPreferences.getInt("COUNTER_EAT_"+rilevazione.let_lettura_id, 0) + 1);
                    editor.apply();
                }
            }

            // Same sum for P1 to P3, stored under PT_ and signalled through COUNTER_PT_.
            if(rilevazione.tipo_rilevazione.equals("P1")||
                    rilevazione.tipo_rilevazione.equals("P2")||
                    rilevazione.tipo_rilevazione.equals("P3"))
            {
                float sumTot=-1.f;
                for(LetturaRilevazione l :lettura.Rilevazioni)
                {
                    switch (l.tipo_rilevazione)
                    {
                        case "P1":
                        case "P2":
                        case "P3":
                            try {
                                float num = Float.parseFloat(l.lettura);
                                if(sumTot==-1) sumTot=0;
                                sumTot+=num;
                            } catch (Exception e) {
                                Log.d("ATTENZIONE","La lettura è vuota, quindi non si puo sommare il totalizzatore");
                            }
                            break;
                    }
                }
                if(sumTot!=-1)
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("PT_"+rilevazione.let_lettura_id, ""+sumTot);
                    editor.putInt("COUNTER_PT_"+rilevazione.let_lettura_id, sharedPreferences.getInt("COUNTER_PT_"+rilevazione.let_lettura_id, 0) + 1);
                    editor.apply();
                }
                else
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("PT_"+rilevazione.let_lettura_id);
                    editor.putInt("COUNTER_PT_"+rilevazione.let_lettura_id, sharedPreferences.getInt("COUNTER_PT_"+rilevazione.let_lettura_id, 0) + 1);
                    editor.apply();
                }
            }

        }
    };

    @Override
    public boolean hasModifiedData() {
        Log.d("LOG_READING_CONTENT", "READING HAS MODIFIED DATA");
        // Any non-empty field counts as modified, even if it equals the stored value; getView()
        // must be non-null when this is called.
        EditText editText = getView().findViewById(R.id.contentReadValue);
        return !JavaHelper.isNullOrEmpty(editText.getText().toString());
    }

    @Override
    public boolean validateData() {
        // No checks are made, so every value is accepted.
        boolean canSave = true;

        return canSave;
    }

    @Override
    public void saveCurrentFragment() {
        Appalto appalto;
        appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        // The saved value is left untouched when acc is "A" and offuscamento_campi_609 is 1. A
        // missing appalto or a null flag never skips saving.
        if (appalto != null && appalto.offuscamento_campi_609 != null) {
            if ("A".equals(lettura.acc) && appalto.offuscamento_campi_609 == 1) {
                Log.d("SAVING READING", "saveCurrentFragment() skipped: lettura.acc.equals(\"A\") && appalto.offuscamento_campi_609 == 1");
                return;
            }
        }
        Log.d("LOG_READING_CONTENT", "READING SAVE CURRENT FRAGMENT");
        // The value before saving decides whether ora_lettura is stamped; a null previous value
        // never stamps it.
        String oldLetturaValue = rilevazione.lettura;
        if (this.getView() != null) {
            if (mEditTextValue != null) {

                // "Lettura Contatore" writes the text straight into rilevazione.lettura; any other
                // label stores it in the label map instead.
                if ("Lettura Contatore".equals(config.Label)) {

                    rilevazione.lettura = (mEditTextValue != null && mEditTextValue.getText() != null) ? mEditTextValue.getText().toString() : null;

                } else {
                    // Re-parsing the stored map keeps entries that other labels wrote to
                    // lettura_map; when lettura_map is null, the map built in initView is used.
                    if (rilevazione.lettura_map != null) {
                        mReadingMap = UtilityHelper.fromStringToMap(rilevazione.lettura_map);
                    }

                    mReadingMap.put(config.Label, (mEditTextValue != null && mEditTextValue.getText() != null) ? mEditTextValue.getText().toString() : null);
                    rilevazione.lettura_map = UtilityHelper.fromMaptoString(mReadingMap);
                }

                // Runs for both label branches, so in map mode the text also ends up in
                // rilevazione.lettura.
                rilevazione.lettura = (mEditTextValue != null && mEditTextValue.getText() != null) ? mEditTextValue.getText().toString() : null;
            }
        }

        // Example: "120" changed to "125" stamps the current time; "120" saved again as "120"
        // leaves ora_lettura unchanged.
        if (oldLetturaValue != null) {
            if (!oldLetturaValue.equals(rilevazione.lettura)) {
                rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();
            }
        }
    }


    @Override
    public void requestFocus() {
        Log.d("LOG_READING_CONTENT", "READING REQUEST FOCUS");
        // Needs the view inflated; the cursor goes to the end so typing continues after the
        // existing digits.
        EditText editText = getView().findViewById(R.id.contentReadValue);
        UIHelper.focusAndKeyboard(getActivity(), editText);
        UIHelper.editTextMoveCursorToEnd(editText);
    }

    public void onEvent(ReadingContentMessageEvent pEvent) {
        Log.d("LOG_READING_CONTENT", "READING  SIGNAL ON EVENT");
        // Lettura_id 0 reaches every fragment; otherwise only fragments of the same lettura react.
        // Only a measurement whose padre_id equals its own id acts as a parent.
        if (pEvent.Lettura_id == 0 || pEvent.Lettura_id == lettura.lettura_id) {
            if (rilevazione.padre_id != null && rilevazione.padre_id == rilevazione.rilevazione_id) {
                BigDecimal total = new BigDecimal(0);

                boolean childrenOk = true;

                for (LetturaRilevazione child : lettura.Rilevazioni) {
                    if (child.rilevazione_id == rilevazione.rilevazione_id) {
                        continue;
                    }

                    // Children are the other measurements whose padre_id names this one. A single
                    // empty child stops the sum and leaves the field editable with its current
                    // text.
                    if (child.padre_id != null && child.padre_id == rilevazione.rilevazione_id) {
                        if (JavaHelper.isNullOrEmpty(child.lettura)) {
                            childrenOk = false;
                            break;
                        }

                        total = total.add(new BigDecimal(child.lettura));
                    }
                }

                // With no children at all, the total stays 0, so the field shows "0" and is
                // locked.
                if (childrenOk) {
                    stopEventPropagation = true;
                    // "0.##" with English symbols uses a dot separator and drops trailing zeros:
                    // children "3" and "4" give "7", and "10.5" and "2" give "12.5". The watcher
                    // still stores the text but posts nothing while the flag is set.
                    mEditTextValue.setText(new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.ENGLISH)).format(total));
                    mEditTextValue.setEnabled(false);
                    stopEventPropagation = false;
                } else {
                    mEditTextValue.setEnabled(true);
                }
            }
        }
    }
}
