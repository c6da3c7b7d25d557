/*
 * Tests ReadingActivity under Robolectric on rows saved straight into the database. setUp stores
 * two appalti, one that asks for decimals and one that doesn't, and six tipi di rilevazione. Each
 * test saves a lettura with its rilevazioni, starts the screen with that lettura's id, and then
 * finds the fragments by tag: rilevazione_N for the Nth value field and censimento for the
 * location code. The tests cover saving typed values, recreation, sums of partial values and of
 * child rilevazioni, the decimal key filter, and building and saving the location code.
 */
package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.SpannedString;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;



import it.fenletec.gea5.R;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReadingActivityTest {

    /**
     * Kept so that tearDown can take a started activity through pause, stop and destroy.
     */
    private ActivityController<ReadingActivity> controller;
    private ReadingActivity activity;

    @Before
    public void setUp() {
        // Appalto 1 asks for decimals (flag 1); appalto 2 doesn't (flag 0).
        appalto(1, 1);
        appalto(2, 0);
        // Each tipo gets the label "Valore " plus its code, which is the text the value fields
        // show.
        for (String code : new String[]{"L", "Cr", "A1", "A2", "A3", "AT"}) {
            TipoRilevazione tipo = new TipoRilevazione();
            tipo.tipo_rilevazione = code;
            tipo.etichetta = "Valore " + code;
            tipo.save();
        }
    }

    @After
    public void tearDown() {
        // Runs only when a test started the screen; a test that starts a second one destroys the
        // first itself.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void appalto(int id, int decimali) {
        Appalto appalto = new Appalto();
        appalto.appalto_id = id;
        appalto.flag_richiesti_decimali = decimali;
        appalto.save();
    }

    /** A lettura with one rilevazione per code (ids id*10+1..), each one's parent as given. */
    private static void lettura(int id, int appaltoId, String ubicazione, String[] codes, Integer[] padri) {
        // The previous-reading date here and each rilevazione's previous value 1234 make up the
        // "Ultima lettura" label checked in the first test.
        Lettura lettura = new Lettura();
        lettura.lettura_id = id;
        lettura.appalto_id = appaltoId;
        lettura.fornitura = "A";
        lettura.acc = "";
        lettura.ubicazione = ubicazione;
        lettura.data_lettura_precedente_ente = "15-07-2023";
        lettura.save();
        for (int i = 0; i < codes.length; i++) {
            LetturaRilevazione rilevazione = new LetturaRilevazione();
            // Ids start at id*10+1: lettura 3 gets 31, 32 and 33, so padri of 31 make the first
            // one the parent of all three, itself included.
            rilevazione.rilevazione_id = id * 10 + i + 1;
            rilevazione.let_lettura_id = id;
            rilevazione.tipo_rilevazione = codes[i];
            // A null padri array leaves every rilevazione without a parent.
            rilevazione.padre_id = padri == null ? null : padri[i];
            rilevazione.lettura_precedente_ente = "1234";
            rilevazione.save();
        }
    }

    private void start(int letturaId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingActivity.class)
                .putExtra(ReadingActivity.EXTRA_LETTURA_ID, letturaId);
        // setup() takes the activity to resumed; the idle then runs the work posted while the
        // fragments were added.
        controller = Robolectric.buildActivity(ReadingActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View fragmentView(String tag) {
        // A tag with no fragment makes this throw a NullPointerException, since getView() is
        // called on null.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private EditText value(int rilevazione) {
        return fragmentView("rilevazione_" + rilevazione).findViewById(R.id.contentReadValue);
    }

    private void type(EditText editText, String text) {
        editText.setText(text);
        // setText fires the text watchers; the idle lets posted updates such as a sum reach the
        // views before the test reads them.
        idle();
    }

    private <T extends View> T census(int id) {
        return fragmentView("censimento").findViewById(id);
    }

    private void save() {
        activity.findViewById(R.id.reading_button_save).performClick();
        // Click, then idle, so the save and the finish request are done before the test checks the
        // database.
        idle();
    }

    @Test
    public void typedValuesAreSavedToTheDatabase() {
        // Lettura 1 belongs to appalto 1, which allows decimals, so "56.7" is kept as typed.
        lettura(1, 1, null, new String[]{"Cr", "L"}, null);
        start(1);
        View first = fragmentView("rilevazione_0");
        assertEquals("Valore Cr", ((TextView) first.findViewById(R.id.contentReadLabel)).getText().toString());
        assertEquals("Ultima lettura: 1234 (15-07-2023)",
                ((TextView) first.findViewById(R.id.contentReadingActLastReading)).getText().toString());
        // The drawable is checked by the resource id it was made from, the one for the Cr code.
        assertEquals(R.drawable.thumb_contatore_a_cr,
                shadowOf(((ImageView) first.findViewById(R.id.singola_lettura_thumb)).getDrawable()).getCreatedFromResId());

        type(value(0), "1234");
        type(value(1), "56.7");
        save();

        // Saving finishes the screen and marks the lettura LET, with lettura_eseguita E, a date,
        // and a time on each rilevazione.
        assertTrue(activity.isFinishing());
        Lettura saved = ReadingsDAO.getLetturaById(1);
        assertEquals("LET", saved.stato);
        assertEquals("E", saved.lettura_eseguita);
        assertNotNull(saved.data_lettura);
        assertEquals("1234", saved.Rilevazioni.get(0).lettura);
        assertEquals("56.7", saved.Rilevazioni.get(1).lettura);
        assertNotNull(saved.Rilevazioni.get(0).ora_lettura);
    }

    @Test
    public void recreatedScreenWithoutTipoOrAppaltoKeepsEachRilevazioneAndSaves() {
        // appalto 9 and tipo XX were never downloaded
        lettura(9, 9, null, new String[]{"L", "XX"}, null);
        // The values are stored before the screen starts, so the fields have to be filled from the
        // database.
        Lettura stored = ReadingsDAO.getLetturaById(9);
        stored.Rilevazioni.get(0).lettura = "11";
        stored.Rilevazioni.get(1).lettura = "22";
        for (LetturaRilevazione r : stored.Rilevazioni) r.save();
        start(9);
        // as on a rotation: the fragments are made again by the system
        controller.recreate();
        // recreate() builds a new activity instance, so the reference is taken again from the
        // controller.
        activity = controller.get();
        idle();
        // The second field's tipo XX has no TipoRilevazione row, yet its stored value survives
        // recreation.
        assertEquals("22", value(1).getText().toString());

        type(value(1), "23");
        save();
        assertEquals("23", ReadingsDAO.getLetturaById(9).Rilevazioni.get(1).lettura);
    }

    @Test
    public void partialValuesAreSummedIntoTheTotal() {
        lettura(2, 1, null, new String[]{"A1", "A2", "A3", "AT"}, null);
        start(2);

        // With only A1 typed as 10 the total is 10.0, so the sum is shown as a double.
        type(value(0), "10");
        assertEquals("10.0", value(3).getText().toString());
        // A1 plus A3 gives 10 + 2.5 = 12.5.
        type(value(2), "2.5");
        assertEquals("12.5", value(3).getText().toString());
        // an addend that does not parse is skipped
        type(value(1), "x");
        assertEquals("12.5", value(3).getText().toString());
        // with no addend left that parses the total is emptied
        type(value(0), "");
        // With all three addends empty the total is cleared, not set to 0.0.
        type(value(2), "");
        assertEquals("", value(3).getText().toString());
    }

    @Test
    public void parentShowsTheSumOfItsChildren() {
        // All three rilevazioni have padre 31, the first one, so the other two are its children.
        lettura(3, 1, null, new String[]{"L", "L", "L"}, new Integer[]{31, 31, 31});
        start(3);
        EditText parent = value(0);

        // With only one child filled, the parent stays editable.
        type(value(1), "1.5");
        assertTrue(parent.isEnabled());
        // With both children filled, 1.5 + 2 = 3.5 is written into the parent, which is then
        // locked; emptying a child unlocks it again.
        type(value(2), "2");
        assertEquals("3.5", parent.getText().toString());
        assertFalse(parent.isEnabled());
        type(value(2), "");
        assertTrue(parent.isEnabled());
    }

    @Test
    public void onlyDigitsWhenTheContractWantsNoDecimals() {
        // Lettura 4 belongs to appalto 2, with no decimals; lettura 5 belongs to appalto 1.
        lettura(4, 2, null, new String[]{"L"}, null);
        lettura(5, 1, null, new String[]{"L"}, null);
        start(4);
        assertEquals("125", filtered(value(0)));
        // The first screen is destroyed before the second starts; controller then holds the second
        // one for tearDown.
        controller.pause().stop().destroy();

        start(5);
        assertEquals("12.5", filtered(value(0)));
    }

    private static String filtered(EditText editText) {
        // Filters "12.5" as if typed into an empty field: with no decimals the dot is dropped,
        // giving 125; a null result means the text is accepted as it is, so it maps back to 12.5.
        NumberKeyListener listener = (NumberKeyListener) editText.getKeyListener();
        CharSequence out = listener.filter("12.5", 0, 4, new SpannedString(""), 0, 0);
        return out == null ? "12.5" : out.toString();
    }

    @Test
    public void storedCensusCodeLoadsAndChangesBuildTheNewCode() {
        // 1POS07 loads as sequence 1, P for the pozz position, O for horizontal detail, S for left
        // pettine, and counter 07, which is shown as 7.
        lettura(6, 1, "1POS07", new String[]{"L"}, null);
        start(6);
        assertEquals("1POS07", ((TextView) census(R.id.position_actual_value)).getText().toString());
        assertEquals("1", ((EditText) census(R.id.edit_sequence_number)).getText().toString());
        assertTrue(((RadioButton) census(R.id.radio_position_pozz)).isChecked());
        assertTrue(((RadioButton) census(R.id.radio_position_detail_horiz)).isChecked());
        assertTrue(((RadioButton) census(R.id.radio_pettine_sx)).isChecked());
        assertEquals("7", ((EditText) census(R.id.edit_position_counter_number)).getText().toString());

        ((EditText) census(R.id.edit_sequence_number)).setText("2");
        ((RadioButton) census(R.id.radio_position_battery)).setChecked(true);
        ((RadioButton) census(R.id.radio_position_detail_vert)).setChecked(true);
        ((RadioButton) census(R.id.radio_pettine_dx)).setChecked(true);
        ((EditText) census(R.id.edit_position_counter_number)).setText("12");
        // The preview is rebuilt from the parts: 2, B for battery, V for vertical, D for dx, and
        // 12 give 2BVD12.
        assertEquals("2BVD12", ((TextView) census(R.id.position_new_value)).getText().toString());

        save();
        Lettura saved = ReadingsDAO.getLetturaById(6);
        assertEquals("2BVD12", saved.ubicazione_nuova);
        // Only ubicazione_nuova takes the new code; the loaded ubicazione stays 1POS07.
        assertEquals("1POS07", saved.ubicazione);
    }

    @Test
    public void singleBoxCodesReplaceTheParts() {
        // 1PSOLO loads with the pozzetto box checked, and the part radios stay disabled while it
        // is checked.
        lettura(7, 1, "1PSOLO", new String[]{"L"}, null);
        // an empty new code: the stored one is shown
        Lettura stored = ReadingsDAO.getLetturaById(7);
        stored.ubicazione_nuova = "";
        stored.save();
        start(7);
        CheckBox pozzetto = census(R.id.check_single_pozzetto);
        CheckBox nicchia = census(R.id.check_single_nicchia);
        TextView preview = census(R.id.position_new_value);
        assertTrue(pozzetto.isChecked());
        assertEquals("1PSOLO", preview.getText().toString());
        assertFalse(census(R.id.radio_position_battery).isEnabled());
        // unchecked, the parts start empty: no letter of the single code is left in them
        pozzetto.setChecked(false);
        ((RadioButton) census(R.id.radio_position_battery)).setChecked(true);
        // With the box cleared and only battery chosen, the preview is just B.
        assertEquals("B", preview.getText().toString());

        // Checking nicchia clears pozzetto, so only one box is checked at a time; the code becomes
        // 1TSOLO and the sequence field is disabled.
        nicchia.setChecked(true);
        assertFalse(pozzetto.isChecked());
        assertEquals("1TSOLO", preview.getText().toString());
        assertFalse(census(R.id.edit_sequence_number).isEnabled());

        save();
        assertEquals("1TSOLO", ReadingsDAO.getLetturaById(7).ubicazione_nuova);
    }

    @Test
    public void onlyASixCharacterCodeIsSaved() {
        lettura(8, 1, null, new String[]{"L"}, null);
        start(8);
        ((EditText) census(R.id.edit_sequence_number)).setText("3");
        ((RadioButton) census(R.id.radio_position_ground)).setChecked(true);
        // A sequence and a position give only the two characters 3T, so nothing is saved as the
        // new code and ubicazione_nuova stays null.
        assertEquals("3T", ((TextView) census(R.id.position_new_value)).getText().toString());

        save();
        assertNull(ReadingsDAO.getLetturaById(8).ubicazione_nuova);
    }
}
