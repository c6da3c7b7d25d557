package it.fenletec.gea5.alarm;

import java.util.ArrayList;

/**
 * Routes a raw code to the decoder for a manufacturer code. ERROR_FLAGS codes and status words go
 * through separate manufacturer tables.
 */
public class AlarmManage {
    /**
     * An unknown manufacturer yields an empty list, so callers store no alarm rows. A null
     * manufacturer makes the string switch throw NullPointerException.
     */
    public ArrayList<SingleAlarm> getAlarmDescription(int alarm_code, String fabbricante) {
        switch (fabbricante){
            case "ITU":
                ArrayList<SingleAlarm> itronAlarms = new ItronAlarm().getAlarmDescription(alarm_code);
                return itronAlarms;
            case "WTT":
                ArrayList<SingleAlarm> watertechAlarms = new WatertechAlarm().getAlarmDescription(alarm_code);
                return watertechAlarms;

            case "MAD":
                ArrayList<SingleAlarm> maddalenaAlarms = new MaddalenaAlarm().getAlarmDescription(alarm_code);
                return maddalenaAlarms;
            case "APA":
                ArrayList<SingleAlarm> apatorAlarms = new ApatorAlarm().getAlarmDescription(alarm_code);
                return apatorAlarms;
            case "DME":
                ArrayList<SingleAlarm> diehlAlarms = new DiehlAlarm().getAlarmDescription(alarm_code);
                return diehlAlarms;
            default:
                ArrayList<SingleAlarm> empAlam = new ArrayList<>();
                return empAlam;

        }
    }

    /**
     * Only BMT and AXI status words are decoded. Every other manufacturer gets an empty list.
     */
    public ArrayList<SingleAlarm> getStatusDescription(int status, String fabbricante) {
        switch (fabbricante){
            case "BMT":
                ArrayList<SingleAlarm> bmeterAlarms = new BMeterAlarm().getAlarmDescription(status);
                return bmeterAlarms;
            case "AXI":
                ArrayList<SingleAlarm> axiomaAlarms = new AxiomaAlarm().getAlarmDescription(status);
                return axiomaAlarms;
            default:
                ArrayList<SingleAlarm> emptyAlarms = new ArrayList<>();
                return emptyAlarms;

        }
    }
}
