/*
 * Maps a numeric alarm or status code to the decoder picked by a manufacturer code and returns
 * that decoder's entries. A new decoder object is built on every call.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class AlarmManage {
    /**
     * Alarm codes are decoded only for ITU, WTT, MAD, APA and DME, and any other code returns an
     * empty list. A null code throws NullPointerException from the String switch.
     */
    public ArrayList<SingleAlarm> getAlarmDescription(int alarm_code, String fabbricante) {
        switch (fabbricante){
            case "ITU":
                return new ItronAlarm().getAlarmDescription(alarm_code);
            case "WTT":
                return new WatertechAlarm().getAlarmDescription(alarm_code);

            case "MAD":
                return new MaddalenaAlarm().getAlarmDescription(alarm_code);
            case "APA":
                return new ApatorAlarm().getAlarmDescription(alarm_code);
            case "DME":
                return new DiehlAlarm().getAlarmDescription(alarm_code);
            default:
                return new ArrayList<>();

        }
    }

    /**
     * Status codes use a separate set: only BMT and AXI decode here. For example, "BMT" passed to
     * getAlarmDescription gets an empty list.
     */
    public ArrayList<SingleAlarm> getStatusDescription(int status, String fabbricante) {
        switch (fabbricante){
            case "BMT":
                return new BMeterAlarm().getAlarmDescription(status);
            case "AXI":
                return new AxiomaAlarm().getAlarmDescription(status);
            default:
                return new ArrayList<>();

        }
    }
}
