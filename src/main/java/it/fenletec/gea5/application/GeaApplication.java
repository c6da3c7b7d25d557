/*
 * Application subclass that creates notification channels and the walk-by Bluetooth radio at
 * start, and starts LockPinActivity one hour after the last activity resume. It registers its own
 * lifecycle callbacks to track the foreground activity, restart the lock timer and attach the
 * radio connection callback only while an activity is resumed. Each incoming reading is matched to
 * a stored Lettura by radio serial, marked LET, saved with its Rilevazioni and announced by a
 * local broadcast. Extra radio info is stored as one RadioDato row per new key. Alarm and status
 * codes are also decoded through AlarmManage into ERROR_APP rows.
 */
package it.fenletec.gea5.application;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.app.Application;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.alarm.AlarmManage;
import it.fenletec.gea5.alarm.SingleAlarm;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.services.LogService;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetooth;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothCallBack;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothConnectionCallBack;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class GeaApplication extends Application implements android.app.Application.ActivityLifecycleCallbacks,
        WalkByBluetoothConnectionCallBack, WalkByBluetoothCallBack {
    /**
     * Holds the last resumed activity. Pause does not clear it, so the disconnect sound and dialog
     * target the most recently resumed screen.
     */
    private Activity activity;
    /**
     * Holds the pending one-hour lock timer, or null. At most one exists because each resume
     * cancels the previous timer first.
     */
    private CountDownTimer appLockTimer;
    public BluetoothDevice bluetoothDevice;
    public void setBluetoothDevice(BluetoothDevice device){
        bluetoothDevice=device;
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering itself makes the resume and pause handlers below run for every activity in
        // the app.
        this.registerActivityLifecycleCallbacks(this);

        // Notification channels exist only from API 26 (Android O), so older versions skip this
        // block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = new ArrayList<>();

            NotificationChannel messagesChannel = new NotificationChannel(
                    getString(R.string.messages_notification_channel_id),
                    getString(R.string.messages_notification_channel_title),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channels.add(messagesChannel);

            NotificationChannel logsChannel = new NotificationChannel(
                    getString(R.string.logs_notification_channel_id),
                    getString(R.string.logs_notification_channel_title),
                    NotificationManager.IMPORTANCE_LOW
            );
            channels.add(logsChannel);

            // Creating a channel whose id already exists only updates it, so this can run on every
            // start.
            getSystemService(NotificationManager.class).createNotificationChannels(channels);
        }

        // Settings must load before the radio setup, which reads maddalenaRadio, and before the
        // callbacks read the volume flags.
        AppContext.loadUserSettings(this);

        // INIT WalkBy Radio
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            // MADDALENA builds pick the variant from a user setting: 0 selects
            // MADDALENA_ARROW_COLLECT and any other value selects MADDALENA_UNICO. Other models
            // use the build's model directly.
            if (BuildConfig.radioModel == RadioModel.MADDALENA) {
                if (AppContext.UserSettings.maddalenaRadio == 0) {
                    WalkBySdk.with(this, true,
                            new WalkByBluetooth(this, RadioModel.MADDALENA_ARROW_COLLECT, this));
                } else {
                    WalkBySdk.with(this, true,
                            new WalkByBluetooth(this, RadioModel.MADDALENA_UNICO, this));
                }
            } else {
                WalkBySdk.with(this, true, new WalkByBluetooth(this, BuildConfig.radioModel, this));
            }
            // Every later WalkBySdk.Bluetooth() call in this class is behind the same NO_RADIO
            // check, so it runs only when this setup ran.
            WalkBySdk.Bluetooth().start();
        }
    }

    @Override
    public void onTerminate() {
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().disconnect();
            WalkBySdk.Bluetooth().stop();
        }
        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // nosonar
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // nosonar
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = activity;

        // Cancelling here restarts the countdown on every resume. Without it, timers started from
        // earlier screens would still fire.
        if (appLockTimer != null) {
            appLockTimer.cancel();
            appLockTimer = null;
        }

        // The lock and activation screens start no timer, so the lock screen does not relaunch
        // itself after an hour.
        if (!(activity instanceof LockPinActivity || activity instanceof ActivationActivity)) {
            // 60 * 60 * 1000 = 3,600,000 ms, one hour. The tick interval equals the total and
            // onTick is empty, so only onFinish matters. Pause does not cancel the timer, so it
            // keeps counting in the background.
            appLockTimer = new CountDownTimer(60 * 60 * 1000, 60 * 60 * 1000) {
                @Override
                public void onTick(long l) {
                    // nosonar
                }

                @Override
                public void onFinish() {
                    Intent intent = new Intent(GeaApplication.this, LockPinActivity.class);
                    // An Application context has no task of its own, so starting an activity from
                    // it needs FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    GeaApplication.this.startActivity(intent);
                }
            };
            appLockTimer.start();
        }

        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            // The connection callback is attached on resume and detached on pause, so connection
            // events are handled only while some activity is in the foreground.
            WalkBySdk.Bluetooth().registerBtConnectionCallback(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().unregisterBtConnectionCallback();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // nosonar
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // nosonar
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // nosonar
    }

    // WALK-BY CALLBACKS
    @Override
    public void onBluetoothTurningOn() {
        // Bluetooth state changes are only logged, under the BLUETOOTH tag.
        LogService.geaLog(this, "BLUETOOTH", "Bluetooth is turning ON");
    }

    @Override
    public void onBluetoothOn() {
        LogService.geaLog(this, "BLUETOOTH", "Bluetooth status changed to ON");
    }

    @Override
    public void onBluetoothTurningOff() {
        LogService.geaLog(this, "BLUETOOTH", "Bluetooth is turning OFF");
    }

    @Override
    public void onBluetoothOff() {
        LogService.geaLog(this, "BLUETOOTH", "Bluetooth status changed to OFF");
    }

    @Override
    public void onUserDeniedActivation() {
        LogService.geaLog(this, "BLUETOOTH", "Bluetooth user denied activation");
    }

    // WALK-BY CONNECTION
    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        // A null device is silently ignored here.
        if (bluetoothDevice != null) {
            String log = String.format("Bluetooth connected: bluetoothDevice -> %s", bluetoothDevice.toString());
            LogService.geaLog(this, "BLUETOOTH", log);
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, String error) {
        String log = String.format("Bluetooth disconnected: bluetoothDevice -> %s / message -> %s", bluetoothDevice.toString(), error);
        LogService.geaLog(this, "BLUETOOTH", log);

        // Both the sound and the dialog use the last resumed activity.
        if (AppContext.UserSettings.volumeSettings.disconnectedBluetoothSound) {
            UtilityHelper.playAudio(activity, 150);
        }
        // The Thread is never started. runOnUiThread calls its run(), which runs the inner
        // Runnable on the UI thread, where the dialog has to be shown.
        activity.runOnUiThread(new Thread(new Runnable() {
            public void run() {
                AlertDialog.Builder confirm = new AlertDialog.Builder(activity);
                confirm.setTitle("Bluetooth");
                confirm.setMessage("Dispositivo Bluetooth disconnesso");
                confirm.setPositiveButton("OK", null);
                confirm.show();
            }
        }));
    }

    @Override
    public void onConnectionError(BluetoothDevice bluetoothDevice, String error) {
        String log = String.format("Bluetooth connection error: bluetoothDevice -> %s - error -> %s", bluetoothDevice.toString(), error);
        LogService.geaLog(this, "BLUETOOTH", log);
    }

    // WALK-BY DATA
    @Override
    public void onErrorLog(String error) {
        // Radio-side error text is logged under BLUETOOTH_DATA, the tag also used for the reading
        // and info events below.
        LogService.geaLog(this, "BLUETOOTH_DATA", error);
    }

    @Override
    public void onMessageReceived(List<WalkByModel> messageArray, String raw_message) {
        // Each model is matched to a stored Lettura by radio serial. A model is skipped, with a
        // log line, when there is no match, the state is already LET or SPE, or a metrological
        // fault is set.
        if (messageArray != null) {
            for (WalkByModel model : messageArray) {
                String matricola_radio = model.getSerial();
                String lettura = model.getValue();

                LogService.geaLog(this, "BLUETOOTH_DATA", String.format("\"Ricevuta lettura da WallkBy con " +
                        " Matricola: %s - Lettura: %s", matricola_radio, lettura));
                // Every dot becomes a comma before the value is copied into the Rilevazioni, so
                // "123.45" becomes "123,45".
                lettura = lettura.replace(".", ",");

                Lettura _lettura = ReadingsDAO.getLetturaByMatricolaRadio(matricola_radio);

                if (_lettura == null) {
                    LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata per matricola non trovata.");
                    continue;
                } else {
                    if (_lettura.stato.equals("LET") || _lettura.stato.equals("SPE")) {
                        LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata perché già eseguita.");
                        continue;
                    }
                }

                if (_lettura.guasto_metrologico > 0) {
                    LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata perché GUASTO METROLOGICO");
                    continue;
                }

                // Creates the shared GPS helper on first need, so it exists before the reading is
                // prepared and saved.
                if (AppContext.gpsHelper == null) {
                    AppContext.gpsHelper = new GPSHelper(getApplicationContext(), null);
                }

                _lettura.raw_message = raw_message;
                _lettura.data_lettura = JavaHelper.getCurrentDateString();
                // State LET makes the check above skip any later message for the same serial, so
                // each reading is filled only once.
                _lettura.stato = "LET";
                _lettura.telelettura = 1;

                // An existing note is kept after the prefix: "cancello" becomes "[LETTURA WALKBY]
                // - cancello", while an empty note becomes just "[LETTURA WALKBY]".
                String nota = "[LETTURA WALKBY]";
                if (!JavaHelper.isNullOrEmpty(_lettura.nota)) {
                    nota += " - " + _lettura.nota;
                }
                _lettura.nota = nota;

                // Every Rilevazione gets the same value and time. lettura_eseguita becomes E for a
                // non-blank value and N for a blank one, and stays unchanged when the list is
                // empty. Each row is saved before its parent.
                for (LetturaRilevazione rilevazione : _lettura.Rilevazioni) {
                    rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();
                    rilevazione.lettura = lettura;

                    if (!rilevazione.lettura.trim().isEmpty()) {
                        _lettura.lettura_eseguita = "E";
                    } else {
                        _lettura.lettura_eseguita = "N";
                    }

                    // salva rilevazioni nel db
                    rilevazione.save();
                }

                // Preparation runs before the parent save, so whatever it sets on the Lettura is
                // part of that save.
                ReadingHelper.prepareLetturaForRadioSave(_lettura);

                _lettura.save();
                LogHelper.logLettura(_lettura);

                // The local broadcast carries lettura_id so in-app listeners can refresh that
                // reading. It stays inside the process.
                Intent intent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
                intent.putExtra("id", _lettura.lettura_id);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                // Plays once per saved reading, only when the user has reading sounds enabled.
                if (AppContext.UserSettings.volumeSettings.letturaSound) {
                    UtilityHelper.playAudio(getApplicationContext(), 100);
                }
            }
        }
    }

    /**
     * Unlike onMessageReceived, this does not check the reading's state, so extra info is still
     * stored for readings already marked LET.
     */
    @Override
    public void onAdditionalInfoReceived(String matricola_radio, HashMap<String, String> hashMap, String fabbricante, String raw_message, int status) {
        if(matricola_radio == null){
            return;
        }
        AlarmManage alarms = new AlarmManage();
        LogService.geaLog(this, "BLUETOOTH_DATA", String.format("\"Ricevuto HashMap da WallkBy per la Matricola radio: %s", matricola_radio));
        Lettura _lettura = ReadingsDAO.getLetturaByMatricolaRadio(matricola_radio);

        if (_lettura == null) {
            LogService.geaLog(this, "BLUETOOTH_DATA", "Informazioni ignorate per matricola radio non trovata.");
            return;
        }

        if (_lettura.guasto_metrologico > 0) {
            LogService.geaLog(this, "BLUETOOTH_DATA", "Lettura ignorata perché GUASTO METROLOGICO");
            return;
        }

        // A null map skips everything below, including the STATUS block, even when status is
        // non-zero.
        if(hashMap != null){
            for(String key : hashMap.keySet()){
                // check key uniqueness (for matricola reading key)
                if (ReadingsDAO.getRadioDatoWithMatricolaAndChiave(matricola_radio,key) != null){
                    LogService.geaLog(this, "BLUETOOTH_DATA", "Informazioni ignorate per matricola radio - chiave  già registrate");
                    continue;
                }

                // trap alarm code generic field (normalize value)
                String genericAlarmDett = "";
                // ERROR_FLAGS must hold a decimal integer, otherwise parseInt throws
                // NumberFormatException. Each decoded entry becomes its own ERROR_APP row holding
                // that entry's value and text. The texts are joined with ", ", so entries A and B
                // give "A, B".
                if ( key.equals("ERROR_FLAGS")) {
                    ArrayList<SingleAlarm> _singleAlarmList = alarms.getAlarmDescription(Integer.parseInt(hashMap.get(key)), fabbricante);
                    for (SingleAlarm item : _singleAlarmList) {
                        if (!genericAlarmDett.isEmpty()){
                            genericAlarmDett+= ", "  ;
                        }
                        genericAlarmDett += item.desc  ;
                        RadioDato radioError = new RadioDato();
                        String errorKey = "ERROR_APP";
                        radioError.matricola_radio = matricola_radio;
                        radioError.ente_id = _lettura.ente_id;
                        radioError.lettura_id = _lettura.lettura_id;
                        radioError.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                        radioError.chiave = errorKey;
                        radioError.valore = String.valueOf(item.val);
                        radioError.uuid = UUID.randomUUID().toString();
                        radioError.descrizione = item.desc;
                        radioError.fabbricante = fabbricante;
                        // salva rilevazione nel db
                        radioError.save();
                        LogHelper.logRadioDato(radioError);
                    }

                    // The raw ERROR_FLAGS row is saved after the decoded rows, with the joined
                    // text as its description. That description is empty when the manufacturer has
                    // no alarm decoder.
                    RadioDato radioDato = new RadioDato();
                    radioDato.matricola_radio = matricola_radio;
                    radioDato.ente_id = _lettura.ente_id;
                    radioDato.lettura_id = _lettura.lettura_id;
                    radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    radioDato.chiave = key;
                    radioDato.valore = hashMap.get(key);
                    radioDato.uuid = UUID.randomUUID().toString();
                    radioDato.descrizione = genericAlarmDett;
                    radioDato.fabbricante = fabbricante;
                    // salva rilevazione nel db
                    radioDato.save();
                    LogHelper.logRadioDato(radioDato);
                } else {
                    // Any other key is stored verbatim with no description.
                    RadioDato radioDato = new RadioDato();
                    radioDato.matricola_radio = matricola_radio;
                    radioDato.ente_id = _lettura.ente_id;
                    radioDato.lettura_id = _lettura.lettura_id;
                    radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    radioDato.chiave = key;
                    radioDato.valore = hashMap.get(key);
                    radioDato.uuid = UUID.randomUUID().toString();
                    radioDato.fabbricante = fabbricante;
                    // salva rilevazione nel db
                    radioDato.save();
                    LogHelper.logRadioDato(radioDato);
                }
            }

            String statusKey = "STATUS";
            // STATUS is stored at most once per serial and never for 0. For example, an AXI status
            // of 52 saves a STATUS row holding "52", then two ERROR_APP rows with values 48 and 4.
            RadioDato status_radioDato = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(matricola_radio,statusKey);
            String genericAlarmDett = "";
            // store the status only if none was stored before
            if (status != 0 && status_radioDato == null) {
                RadioDato radioDato = new RadioDato();
                radioDato.matricola_radio = matricola_radio;
                radioDato.ente_id = _lettura.ente_id;
                radioDato.lettura_id = _lettura.lettura_id;
                radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                radioDato.chiave = statusKey;
                radioDato.valore = String.valueOf(status);
                radioDato.uuid = UUID.randomUUID().toString();
                radioDato.descrizione = "Stasus value";
                radioDato.fabbricante = fabbricante;
                // salva rilevazione nel db
                radioDato.save();
                LogHelper.logRadioDato(radioDato);

                // trap status value and save status
                ArrayList<SingleAlarm> _singleAlarmList = alarms.getStatusDescription(status, fabbricante);
                // Status codes decode only for BMT and AXI. Other manufacturers get the STATUS row
                // but no ERROR_APP rows.
                for (SingleAlarm item : _singleAlarmList) {
                    if (!genericAlarmDett.isEmpty()){
                        genericAlarmDett+= ", "  ;
                    }
                    genericAlarmDett += item.desc  ;


                    RadioDato radioError = new RadioDato();
                    String errorKey = "ERROR_APP";
                    radioError.matricola_radio = matricola_radio;
                    radioError.ente_id = _lettura.ente_id;
                    radioError.lettura_id = _lettura.lettura_id;
                    radioError.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    radioError.chiave = errorKey;
                    radioError.valore = String.valueOf(item.val);
                    radioError.uuid = UUID.randomUUID().toString();
                    radioError.descrizione = item.desc;
                    radioError.fabbricante = fabbricante;
                    // salva rilevazione nel db
                    radioError.save();
                    LogHelper.logRadioDato(radioError);
                }
            }
        }
    }
}
