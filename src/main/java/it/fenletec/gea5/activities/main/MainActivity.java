/*
 * Drives the main screen from its buttons to the task runner and back. Each button builds a list
 * of BaseTask objects and hands it to runGroup, which disables the buttons and starts a
 * TasksHandler. Per-task statuses come back through onStatusChanged and notifyTaskChanged.
 * endGroup runs once the last task of the list reports, and it re-enables the buttons and reloads
 * the letturista and the letture. The list view, its adapter rows and the scanner lookup all share
 * the field letture, which loadLetture refreshes after each group and whenever the lettura-updated
 * local broadcast arrives.
 */
package it.fenletec.gea5.activities.main;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Select;
import com.google.common.primitives.Ints;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.imager.ImagerScanner;
import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.tasks.*;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Schermata iniziale: scarica e invia i dati, cancella quelli locali, imposta il numero del
 * terminale, collega il ricevitore radio, elenca le letture e apre quella toccata o letta dallo
 * scanner.
 */
public class MainActivity extends BaseActivity implements TasksHandler.TasksHandlerListener,
        ImagerScanner.ImagerScannerListener {

    /**
     * Request code for the BLUETOOTH_CONNECT permission; onRequestPermissionsResult reacts only to
     * this code.
     */
    private static final int REQUEST_BLUETOOTH = 1;

    private ImagerScanner imagerScanner;
    /**
     * Kept in the same order as the adapter's rows, so a tapped row's position indexes this list
     * directly; loadLetture replaces both together.
     */
    private List<Lettura> letture = new ArrayList<>();
    private ArrayAdapter<String> lettureAdapter;
    private TextView letturistaView;
    private TextView statusView;
    private ProgressBar progressBar;
    private EditText numeroTerminaleEdit;

    // gruppo in esecuzione e task non riusciti del gruppo
    private List<BaseTask> groupTasks;
    /**
     * Null for the terminal-number group, which makes endGroup skip the version log task.
     */
    private ActionType groupAction;
    private final List<String> groupErrors = new ArrayList<>();

    /**
     * Receives the broadcast that ReadingActivity sends after saving a lettura, so the list shows
     * the new stato when the user comes back here.
     */
    private final BroadcastReceiver letturaUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadLetture();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        letturistaView = findViewById(R.id.main_letturista);
        statusView = findViewById(R.id.main_task_status);
        progressBar = findViewById(R.id.main_progress);
        numeroTerminaleEdit = findViewById(R.id.main_numero_terminale);
        ListView lettureList = findViewById(R.id.main_letture);
        lettureAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lettureList.setAdapter(lettureAdapter);
        // position is valid for letture because loadLetture fills the adapter from that list in
        // the same order.
        lettureList.setOnItemClickListener((parent, view, position, id) -> openLettura(letture.get(position)));

        findViewById(R.id.main_download).setOnClickListener(v -> runGroup(ActionType.DOWNLOAD, downloadTasks()));
        findViewById(R.id.main_upload).setOnClickListener(v -> runGroup(ActionType.UPLOAD, uploadTasks()));
        // A single-task group: endGroup writes no summary for it, so the task's own last status
        // stays on screen.
        findViewById(R.id.main_clear).setOnClickListener(v -> runGroup(ActionType.DELETE,
                Collections.singletonList(new ClearTask(this, "clear", "Cancellazione dati"))));
        findViewById(R.id.main_numero_terminale_send).setOnClickListener(v -> sendNumeroTerminale());
        View receiver = findViewById(R.id.main_receiver);
        // Builds without a radio hide the receiver button, so its listener below cannot be reached
        // there.
        receiver.setVisibility(BuildConfig.radioModel == RadioModel.NO_RADIO ? View.GONE : View.VISIBLE);
        receiver.setOnClickListener(v -> chooseReceiver());

        // Read before showLetturista so the header reflects the stored letturista; with none
        // stored the header shows the not-downloaded text and sendNumeroTerminale refuses to
        // start.
        AppContext.Letturista = new Select().from(Letturista.class).executeSingle();
        showLetturista();
        loadLetture();
        // The action string must match the one ReadingActivity sends; the receiver is unregistered
        // in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(letturaUpdatedReceiver,
                new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));

        // The activity is both context and listener; its lifecycle calls are forwarded in
        // onResume, onPause and onDestroy.
        imagerScanner = new ImagerScanner(this, this);
    }

    /**
     * A fresh task list is built on each tap. LetturistaTask is first because runGroup ends the
     * whole group if it finishes without a letturista set, and AbortedTask, the last entry, is the
     * one whose notification ends the group.
     */
    private List<BaseTask> downloadTasks() {
        return Arrays.asList(
                new LetturistaTask(this, "letturista", "Letturista"),
                new EntiTask(this, "enti", "Enti"),
                new AppaltiTask(this, "appalti", "Appalti"),
                new ConfigurazioniTask(this, "configurazioni", "Configurazioni"),
                new TipiRilevazioneTask(this, "tipi-rilevazione", "Tipi rilevazione"),
                new SegnalazioniTask(this, "segnalazioni", "Segnalazioni"),
                new SottoSegnalazioniTask(this, "sotto-segnalazioni", "Sotto segnalazioni"),
                new ContatoriTask(this, "contatori", "Contatori"),
                new DiagnosticheTask(this, "diagnostiche", "Diagnostiche"),
                new FascetteTask(this, "fascette", "Fascette"),
                new FormTask(this, "form", "Form"),
                new LavorazioniTask(this, "lavorazioni", "Lavorazioni"),
                new LocazioniTask(this, "locazioni", "Locazioni"),
                new MagazzinoTask(this, "magazzino", "Magazzino"),
                new MagazzinoConsumabiliTask(this, "magazzino-consumabili", "Magazzino consumabili"),
                new MessaggiTask(this, "messaggi", "Messaggi"),
                new OperazioniTask(this, "operazioni", "Operazioni"),
                new SystemTask(this, "system", "Sistema"),
                new AlertTask(this, "alert", "Avvisi"),
                new CarichiTerminaliTask(this, "carichi-terminali", "Carichi terminali"),
                new CataloghiTask(this, "cataloghi", "Cataloghi"),
                new CateogrieCataloghiTask(this, "categorie-cataloghi", "Categorie cataloghi"),
                new ConfigurazioniCensimentoPreseTask(this, "configurazioni-censimento", "Configurazioni censimento prese"),
                new LettureTask(this, "letture", "Letture", false),
                new PuntiPresaTask(this, "punti-presa", "Punti presa"),
                new AbortedTask(this, "aborted", "Letture annullate", false));
    }

    /**
     * New tasks on each tap as well; the group ends when FcmTokenTask, the last of the nine
     * entries, is notified.
     */
    private List<BaseTask> uploadTasks() {
        return Arrays.asList(
                new RegisterTask(this, "register", "Invio letture", false, false),
                new LettureExtraTask(this, "letture-extra", "Invio letture extra"),
                new UploadAttivitaTask(this, "attivita", "Invio attività"),
                new UploadPuntiPresaTask(this, "upload-punti-presa", "Invio punti presa"),
                new UploadRadioDatiTask(this, "radio-dati", "Invio dati radio"),
                new UpdateMessaggiTask(this, "update-messaggi", "Invio messaggi"),
                new UpdateMagazzinoTask(this, "update-magazzino", "Invio magazzino"),
                new PosizioneLetturistaTask(this, "posizione-letturista", "Invio posizione"),
                new FcmTokenTask(this, "fcm-token", "Invio token"));
    }

    private void sendNumeroTerminale() {
        // null per un campo vuoto o un numero fuori dagli int
        Integer numero = Ints.tryParse(numeroTerminaleEdit.getText().toString());
        // Both a downloaded letturista and a parsable number are required; otherwise only a hint
        // is shown and no task starts.
        if (AppContext.Letturista == null || numero == null) {
            statusView.setText("Numero terminale: scaricare prima il letturista e scrivere il numero.");
            return;
        }
        // A null action marks this group as one that endGroup does not log.
        runGroup(null, Collections.singletonList(
                new NumeroTerminaleTask(this, "numero-terminale", "Numero terminale", numero)));
    }

    /**
     * Elenca i ricevitori associati; quello scelto è collegato. connect è un interruttore: scegliere
     * di nuovo con un collegamento attivo lo scollega.
     */
    private void chooseReceiver() {
        // da Android 12 il collegamento richiede il permesso concesso a run time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which calls this method again if
            // the permission was granted.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH);
            return;
        }
        List<BluetoothDevice> devices = WalkBySdk.Bluetooth().getPairedDevices();
        if (devices.isEmpty()) {
            statusView.setText("Nessun ricevitore associato.");
            return;
        }
        // names is filled in the order of devices, so the dialog index which selects the same
        // device in devices.
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getName();
        }
        new AlertDialog.Builder(this).setTitle("Ricevitore").setItems(names, (dialog, which) -> {
            ((GeaApplication) getApplication()).setBluetoothDevice(devices.get(which));
            WalkBySdk.Bluetooth().connect(devices.get(which));
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or cancelled request, where grantResults is empty, does nothing further.
        if (requestCode == REQUEST_BLUETOOTH && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chooseReceiver();
        }
    }

    /**
     * Returns at once while a group is running, so a second tap cannot start an overlapping group;
     * groupTasks goes back to null only in endGroup.
     */
    private void runGroup(ActionType action, List<BaseTask> tasks) {
        if (groupTasks != null) return;
        groupTasks = tasks;
        groupAction = action;
        // Cleared at the start of each group so that only this group's failures reach its summary.
        groupErrors.clear();
        setActionsEnabled(false);
        // The anonymous subclass sees each status before the handler's own onStatusChanged.
        new TasksHandler(tasks, this) {
            @Override
            public void onStatusChanged(BaseTask task, Status status) {
                showStatus(task, status);
                // senza letturista i task seguenti non possono partire
                if (task instanceof LetturistaTask && !(status instanceof StartedStatus) && AppContext.Letturista == null) {
                    groupErrors.add(task.getLabel() + " - " + status);
                    endGroup();
                    return;
                }
                super.onStatusChanged(task, status);
            }
        }.start();
    }

    /**
     * With a PartialStatus the bar shows the task's own steps; otherwise it shows the task's place
     * in the group, e.g. the third of the 26 download tasks gives max 26 and progress 2.
     */
    private void showStatus(BaseTask task, Status status) {
        if (status instanceof PartialStatus) {
            PartialStatus partial = (PartialStatus) status;
            progressBar.setMax(partial.getTotalSteps());
            progressBar.setProgress(partial.getCurrentStep());
        } else {
            progressBar.setMax(groupTasks.size());
            progressBar.setProgress(groupTasks.indexOf(task));
        }
        statusView.setText(task.getLabel() + ": " + status);
    }

    /**
     * Listener callback of TasksHandler: any status other than SuccessfulStatus counts as an
     * error, so failures of middle tasks reach the summary.
     */
    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        if (!(status instanceof SuccessfulStatus)) {
            groupErrors.add(task.getLabel() + " - " + status);
        }
        // Reference comparison with the list's last element: the group ends only when that task is
        // notified, e.g. FcmTokenTask for an upload.
        if (task == groupTasks.get(groupTasks.size() - 1)) {
            endGroup();
        }
    }

    private void endGroup() {
        if (groupAction != null) {
            // The terminal number as text, or an empty string when no letturista is loaded.
            String terminale = AppContext.Letturista != null ? String.valueOf(AppContext.Letturista.letturista_numero) : "";
            // Run with doWork directly, outside the TasksHandler, once per logged group.
            new LoggerVersionAppTask(this, "logger-version-app", "Versione app", groupAction, terminale).doWork();
        }
        // Only multi-task groups get a full bar and a summary; single-task groups keep the status
        // last set by showStatus.
        if (groupTasks.size() > 1) {
            progressBar.setMax(groupTasks.size());
            progressBar.setProgress(groupTasks.size());
            statusView.setText(groupErrors.isEmpty() ? "Operazione completata."
                    : "Operazione terminata con errori:\n" + TextUtils.join("\n", groupErrors));
        }
        // Clearing groupTasks reopens runGroup; it has to come after the lines above, which still
        // read groupTasks.size().
        groupTasks = null;
        setActionsEnabled(true);
        showLetturista();
        loadLetture();
    }

    private void setActionsEnabled(boolean enabled) {
        // The four buttons that start groups; the receiver button stays enabled while a group
        // runs.
        for (int id : new int[]{R.id.main_download, R.id.main_upload, R.id.main_clear, R.id.main_numero_terminale_send}) {
            findViewById(id).setEnabled(enabled);
        }
    }

    private void showLetturista() {
        letturistaView.setText(AppContext.Letturista == null ? "Letturista non scaricato"
                : AppContext.Letturista.nome + " - terminale " + AppContext.Letturista.letturista_numero);
    }

    private void loadLetture() {
        // Replaces the list object, then rebuilds the adapter from it, so rows and letture stay
        // aligned by position.
        letture = new Select().from(Lettura.class).orderBy("matricola").execute();
        lettureAdapter.clear();
        for (Lettura lettura : letture) {
            lettureAdapter.add(lettura.matricola + "  " + lettura.stato);
        }
    }

    private void openLettura(Lettura lettura) {
        Intent intent = new Intent(this, ReadingActivity.class);
        intent.putExtra(ReadingActivity.EXTRA_LETTURA_ID, lettura.lettura_id);
        startActivity(intent);
    }

    /*
        SCANNER
     */
    @Override
    public void scannerResult(String matricola, String war, String barcode) {
        // An empty matricola from the scanner falls back to the trimmed barcode.
        String code = matricola.isEmpty() ? barcode.trim() : matricola;
        // Linear search over the loaded letture: the first one with an equal matricola opens, and
        // when none matches a message is shown.
        for (Lettura lettura : letture) {
            if (code.equals(lettura.matricola)) {
                openLettura(lettura);
                return;
            }
        }
        statusView.setText("Nessuna lettura con matricola " + code);
    }

    @Override
    public void scannerStarted(boolean success) {
        // nessuna azione: il risultato arriva con scannerResult
    }

    @Override
    public void scannerStopped(boolean success) {
        // nessuna azione: il risultato arriva con scannerResult
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner gets each key first; the default handling runs only if the scanner does not
        // consume it.
        return imagerScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        imagerScanner.onResume();
    }

    @Override
    protected void onPause() {
        // The scanner is paused before the activity's own pause, the reverse of onResume, where it
        // resumes after super.
        imagerScanner.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        imagerScanner.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(letturaUpdatedReceiver);
        super.onDestroy();
    }
}
