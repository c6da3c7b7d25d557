/*
 * Edits the six-character location code of one reading. The starting code is the reading's
 * ubicazione_nuova, or its ubicazione when that is empty. It is split into six one-character parts
 * held in mCodes, and loadCodesUi sets the check boxes, radio groups and text fields from those
 * parts. The listeners are attached before loadCodesUi runs, so filling the widgets also fires
 * them, and mCodes and the new-value label are rewritten by the same path a user edit takes. Each
 * edit rebuilds the label from mCodes or from the widgets, and saveCurrentFragment stores the
 * label text on the reading only when it is exactly six characters.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.JavaHelper;

public class CustomReadingCensimentoPositionFragment
        extends ReadingBaseFragment {

    /**
     * Set only by saveCurrentFragment, from the text of the new-value label.
     */
    private String mPlaceCode;
    // six single-character parts: sequence, position, detail, pettine, counter tens, counter units
    private String[] mCodes;

    private CheckBox mCheckBoxSinglePozzetto;
    private CheckBox mCheckBoxSingleNicchia;
    private RadioGroup mRadioPosition;
    private RadioButton mRadioPositionPozz;
    private RadioButton mRadioPositionBattery;
    private RadioButton mRadioPositionGround;
    private RadioGroup mRadioPositionDetail;
    private RadioButton mRadioPositionDetailHoriz;
    private RadioButton mRadioPositionDetailVert;
    private RadioGroup mRadioPettine;
    private RadioButton mRadioPettineSx;
    private RadioButton mRadioPettineDx;
    private EditText mEditPositionCounterNumber;
    private EditText mEditSequenceNumber;

    private TextView mTextViewPositionActualValue;
    private TextView mTextViewPositionNewValue;

    private ImageButton mButtonSave;


    private View mRootView;

    /**
     * The index is set on the field directly and also stored in the arguments bundle. The bundle
     * copy survives the system recreating the fragment from its arguments; the field assignment
     * does not.
     */
    public static CustomReadingCensimentoPositionFragment newInstance(int vLettura_idx) {
        CustomReadingCensimentoPositionFragment fragment = new CustomReadingCensimentoPositionFragment();
        fragment.letturaIdx = vLettura_idx;
        Bundle args = new Bundle();
        args.putInt(ARG_LETTURA_IDX, vLettura_idx);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_reading_censimento_veritas, container, false);

        mPlaceCode = "";

        //legge il codice veritas dal database
        String vCodeVeritas = "";
        // When lettura is null the code stays empty, and fromStringToCodeSheet turns it into six
        // empty parts.
        if (lettura != null) {
            // The edited code in ubicazione_nuova takes precedence over the stored ubicazione
            // whenever it holds any text.
            if (lettura.ubicazione_nuova != null && !lettura.ubicazione_nuova.isEmpty()) {
                vCodeVeritas = lettura.ubicazione_nuova;
            } else {
                vCodeVeritas = lettura.ubicazione;
            }
        }

        // Any value that is not exactly six characters, null included, becomes six empty parts, so
        // a code of another length opens the form blank.
        mCodes = fromStringToCodeSheet(vCodeVeritas);

        initViews(mRootView);

        return mRootView;
    }

    private void initViews(View v) {

        mTextViewPositionActualValue = v.findViewById(R.id.position_actual_value);
        mTextViewPositionNewValue = v.findViewById(R.id.position_new_value);
        mCheckBoxSinglePozzetto = v.findViewById(R.id.check_single_pozzetto);
        mCheckBoxSingleNicchia = v.findViewById(R.id.check_single_nicchia);
        mRadioPosition = v.findViewById(R.id.radio_position);
        mRadioPositionPozz = v.findViewById(R.id.radio_position_pozz);
        mRadioPositionBattery = v.findViewById(R.id.radio_position_battery);
        mRadioPositionGround = v.findViewById(R.id.radio_position_ground);
        mEditSequenceNumber = v.findViewById(R.id.edit_sequence_number);
        mRadioPositionDetail = v.findViewById(R.id.radio_position_detail);
        mRadioPositionDetailHoriz = v.findViewById(R.id.radio_position_detail_horiz);
        mRadioPositionDetailVert = v.findViewById(R.id.radio_position_detail_vert);
        mRadioPettine = v.findViewById(R.id.radio_pettine);
        mRadioPettineSx = v.findViewById(R.id.radio_pettine_sx);
        mRadioPettineDx = v.findViewById(R.id.radio_pettine_dx);
        mEditPositionCounterNumber = v.findViewById(R.id.edit_position_counter_number);
        mButtonSave = v.findViewById(R.id.button_save);

        // Attaching these before loadCodesUi means the values it places in the widgets also flow
        // into mCodes and the new-value label.
        mEditPositionCounterNumber.addTextChangedListener(mEditTextWatcherCounter);
        mEditSequenceNumber.addTextChangedListener(mEditTextWatcherSequence);

        mCheckBoxSingleNicchia.setOnCheckedChangeListener(mCheckListener);
        mCheckBoxSinglePozzetto.setOnCheckedChangeListener(mCheckListener);

        mRadioPettine.setOnCheckedChangeListener(mRadioListener);
        mRadioPosition.setOnCheckedChangeListener(mRadioListener);
        mRadioPositionDetail.setOnCheckedChangeListener(mRadioListener);

        mButtonSave.setOnClickListener(mClickListener);

        // The actual-value label always shows the stored ubicazione, never the edited
        // ubicazione_nuova.
        mTextViewPositionActualValue.setText(JavaHelper.isNullOrEmpty(lettura.ubicazione)
                ? "" : lettura.ubicazione);

        loadCodesUi();

    }

    private void loadCodesUi() {

        if (mCodes != null && mCodes.length == 6) {
            // "1PSOLO" and "1TSOLO" are whole-code values shown by a check box instead of by
            // parts, which stay empty. The saved ubicazione is used here when ubicazione_nuova is
            // null or empty, as in onCreateView.
            if (lettura.ubicazione_nuova != null && lettura.ubicazione_nuova.equals("1PSOLO") ||
                    (JavaHelper.isNullOrEmpty(lettura.ubicazione_nuova) && lettura.ubicazione != null && lettura.ubicazione.equals("1PSOLO"))) {
                // Clearing mCodes drops the parts split from the six letters of the whole-code
                // value. setChecked then fires mCheckListener, which shows the whole code and
                // disables the part inputs.
                mCodes = fromStringToCodeSheet(null);
                mCheckBoxSinglePozzetto.setChecked(true);
            } else if (lettura.ubicazione_nuova != null && lettura.ubicazione_nuova.equals("1TSOLO") ||
                    (JavaHelper.isNullOrEmpty(lettura.ubicazione_nuova) && lettura.ubicazione != null && lettura.ubicazione.equals("1TSOLO"))) {
                mCodes = fromStringToCodeSheet(null);
                mCheckBoxSingleNicchia.setChecked(true);
            } else {
                if (mCodes[0] != null && !mCodes[0].isEmpty()) {
                    // setText fires the sequence watcher, which writes the same character back
                    // into mCodes[0] and refreshes the new-value label.
                    mEditSequenceNumber.setText(mCodes[0]);
                }
                if (mCodes[1] != null && !mCodes[1].isEmpty()) {
                    if (mCodes[1].equals("P")) {
                        mRadioPositionPozz.setChecked(true);
                    } else if (mCodes[1].equals("B")) {
                        mRadioPositionBattery.setChecked(true);
                    } else if (mCodes[1].equals("T")) {
                        mRadioPositionGround.setChecked(true);
                    }
                }
                if (mCodes[2] != null && !mCodes[2].isEmpty()) {
                    if (mCodes[2].equals("O")) {
                        mRadioPositionDetailHoriz.setChecked(true);
                    } else if (mCodes[2].equals("V")) {
                        mRadioPositionDetailVert.setChecked(true);
                    }
                }
                if (mCodes[3] != null && !mCodes[3].isEmpty()) {
                    if (mCodes[3].equals("S")) {
                        mRadioPettineSx.setChecked(true);
                    } else if (mCodes[3].equals("D")) {
                        mRadioPettineDx.setChecked(true);
                    }
                }
                // The counter is filled only when both digit parts are present.
                if (mCodes[4] != null && !mCodes[4].isEmpty() && mCodes[5] != null && !mCodes[5].isEmpty()) {
                    String vNum = mCodes[4] + mCodes[5];
                    int valore = 0;
                    try {
                        // Ints.tryParse returns null for non-numeric text, and unboxing that null
                        // throws; the catch absorbs it and the field shows 0. For parts "0" and
                        // "7", the text "07" parses to 7 and the field shows "7", which the
                        // counter watcher stores back as "0" and "7".
                        valore = Ints.tryParse(vNum);
                    } catch (Exception ignored) { }
                    mEditPositionCounterNumber.setText("" + valore);
                }
            }
        }
    }

    //region Listeners

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.getId();
        }
    };

    private TextWatcher mEditTextWatcherSequence = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the field returns early, so mCodes[0] keeps its last character and the
            // label is not refreshed. Text longer than one character is not stored, but the label
            // is still rebuilt from the unchanged parts.
            if (s.toString().isEmpty()) return;
            if (s.toString().length() == 1)
                mCodes[0] = s.toString();
            mTextViewPositionNewValue.setText(fromArrayToString());
        }
    };

    private TextWatcher mEditTextWatcherCounter = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().isEmpty()) return;
            // One digit is padded with a leading zero, so "7" becomes the parts "0" and "7". Text
            // of three or more characters leaves both parts unchanged.
            if (s.toString().length() == 1) {
                mCodes[4] = "0";
                mCodes[5] = s.toString();
            } else if (s.toString().length() == 2) {
                // The lookahead (?!^) splits between every character without producing an empty
                // leading element, so "42" gives "4" and "2".
                String[] split = s.toString().split("(?!^)");
                mCodes[4] = split[0];
                mCodes[5] = split[1];
            }
            mTextViewPositionNewValue.setText(fromArrayToString());
        }
    };

    private CheckBox.OnCheckedChangeListener mCheckListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking one box unchecks the other first. That nested call runs this listener for
            // the other box with isChecked false, which shows the rebuilt code and enables the
            // inputs. Only afterwards does this call set the whole-code text and disable them, so
            // the final state belongs to the box just checked.
            switch (buttonView.getId()) {
                case R.id.check_single_nicchia:
                    if (buttonView.isChecked()){
                        mCheckBoxSinglePozzetto.setChecked(false);
                        mTextViewPositionNewValue.setText("1TSOLO");
                    } else {
                        // Unchecking rebuilds the label from the widgets, not from mCodes, so any
                        // unselected part leaves the code shorter than six characters.
                        mTextViewPositionNewValue.setText(fromCodeSheetToString());
                    }
                    break;
                case R.id.check_single_pozzetto:
                    if (buttonView.isChecked()){
                        mCheckBoxSingleNicchia.setChecked(false);
                        mTextViewPositionNewValue.setText("1PSOLO");
                    } else {
                        mTextViewPositionNewValue.setText(fromCodeSheetToString());
                    }
                    break;
            }
            // The part inputs are enabled exactly when the box that fired this call is unchecked.
            mRadioPositionGround.setEnabled(!buttonView.isChecked());
            mRadioPositionPozz.setEnabled(!buttonView.isChecked());
            mRadioPositionBattery.setEnabled(!buttonView.isChecked());
            mRadioPettineDx.setEnabled(!buttonView.isChecked());
            mRadioPettineSx.setEnabled(!buttonView.isChecked());
            mRadioPositionDetailVert.setEnabled(!buttonView.isChecked());
            mRadioPositionDetailHoriz.setEnabled(!buttonView.isChecked());
            mEditPositionCounterNumber.setEnabled(!buttonView.isChecked());
            mEditSequenceNumber.setEnabled(!buttonView.isChecked());
        }
    };

    private RadioGroup.OnCheckedChangeListener mRadioListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checked) {
            // A cleared group reports -1 as the checked id, matches no inner case, and leaves
            // mCodes as it was; the label is still refreshed below.
            switch (group.getId()) {
                case R.id.radio_position:
                    switch (checked) {
                        case R.id.radio_position_battery:
                            mCodes[1] = "B";
                            break;
                        case R.id.radio_position_ground:
                            mCodes[1] = "T";
                            break;
                        case R.id.radio_position_pozz:
                            mCodes[1] = "P";
                            break;
                    }
                    break;
                case R.id.radio_pettine:
                    switch (checked) {
                        case R.id.radio_pettine_dx:
                            mCodes[3] = "D";
                            break;
                        case R.id.radio_pettine_sx:
                            mCodes[3] = "S";
                            break;
                    }
                    break;
                case R.id.radio_position_detail:
                    switch (checked) {
                        case R.id.radio_position_detail_horiz:
                            mCodes[2] = "O";
                            break;
                        case R.id.radio_position_detail_vert:
                            mCodes[2] = "V";
                            break;
                    }
                    break;
            }
            mTextViewPositionNewValue.setText(fromArrayToString());
        }

    };

    //endregion

    private String[] fromStringToCodeSheet(String codeSheet) {
        // Only a six-character string is split, and its result has six elements, matching the
        // positions loadCodesUi and the watchers index.
        if (codeSheet != null && codeSheet.length() == 6) {
            return codeSheet.split("(?!^)");
        } else {
            return new String[]{
                    "", "", "", "", "", ""
            };
        }
    }

    /**
     * Builds the code from the widgets in the same order as mCodes: sequence text, position,
     * detail, pettine, then the counter as at least two digits. With sequence "1", pozzetto,
     * horizontal, left and counter "7" it returns "1POS07". An unset part is skipped rather than
     * left blank.
     */
    private String fromCodeSheetToString() {
        String placeCode = "";
        if (mEditSequenceNumber != null && !mEditSequenceNumber.getText().toString().isEmpty())
            placeCode += mEditSequenceNumber.getText().toString();

        // getCheckedRadioButtonId returns -1 when no button is checked, so the > 0 test skips the
        // switch.
        if (mRadioPosition.getCheckedRadioButtonId() > 0) {
            switch (mRadioPosition.getCheckedRadioButtonId()) {
                case R.id.radio_position_battery:
                    placeCode += "B";
                    break;
                case R.id.radio_position_ground:
                    placeCode += "T";
                    break;
                case R.id.radio_position_pozz:
                    placeCode += "P";
                    break;
            }
        }
        if (mRadioPositionDetail.getCheckedRadioButtonId() > 0) {
            switch (mRadioPositionDetail.getCheckedRadioButtonId()) {
                case R.id.radio_position_detail_horiz:
                    placeCode += "O";
                    break;
                case R.id.radio_position_detail_vert:
                    placeCode += "V";
                    break;
            }
        }
        if (mRadioPettine.getCheckedRadioButtonId() > 0) {
            switch (mRadioPettine.getCheckedRadioButtonId()) {
                case R.id.radio_pettine_dx:
                    placeCode += "D";
                    break;
                case R.id.radio_pettine_sx:
                    placeCode += "S";
                    break;
            }
        }
        if (mEditPositionCounterNumber != null && !mEditPositionCounterNumber.getText().toString().isEmpty()) {
            // %02d pads 7 to "07". A value of 100 or more gives three digits and a code longer
            // than six characters, which saveCurrentFragment will not store.
            placeCode += String.format("%02d", Ints.tryParse(mEditPositionCounterNumber.getText().toString()));
        }
        return placeCode;
    }

    /**
     * Empty parts add nothing. With only sequence "3" and position "B" set, the label reads "3B",
     * which is too short to be saved.
     */
    private String fromArrayToString() {
        String placeCode = "";
        for (String code : mCodes) {
            placeCode += code;
        }
        return placeCode;
    }

    @Override
    public void saveCurrentFragment() {
        mPlaceCode = mTextViewPositionNewValue.getText().toString();
        // The saved value is whatever the label shows, so "1PSOLO" and "1TSOLO" pass this length
        // test just like a full code built from parts. Any other length is left unsaved without
        // notice, and ubicazione_nuova keeps its previous value.
        if (mPlaceCode.length() == 6) {
            lettura.ubicazione_nuova = mPlaceCode;
            lettura.save();
        }
    }

}
