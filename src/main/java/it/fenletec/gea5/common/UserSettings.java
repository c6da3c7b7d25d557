package it.fenletec.gea5.common;

/**
 * The operator's settings, loaded by AppContext.loadUserSettings from the app's default
 * preferences.
 */
public class UserSettings {
    /** The Maddalena receiver of a Maddalena build: 0 Arrow Collect, any other value Unico. */
    public int maddalenaRadio;
    public VolumeSettings volumeSettings = new VolumeSettings();
    /** The PIN that unlocks the lock screen. */
    public String pin;
    /** The base address of the sync server. */
    public String serverUrl;

    public static class VolumeSettings {
        /** A beep when a radio reading is stored. */
        public boolean letturaSound;
        /** A beep when the Bluetooth receiver disconnects. */
        public boolean disconnectedBluetoothSound;
    }
}
