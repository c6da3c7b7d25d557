/*
 * Decodes a status code into entries of a fixed value table by greedy subtraction, so one code can
 * yield several entries.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class AxiomaAlarm extends Alarm {
    /**
     * Example: 52 skips 176 down to 96, takes 48 (rest 4), then takes 4, stops and returns 48 and
     * 4. Values are not single bits, so 48 is taken before 32 and 16 are tried. A leftover the
     * table cannot cover, such as 2, is dropped. A code of 0 or less gives an empty list.
     */
    @Override
    public ArrayList<SingleAlarm> getAlarmDescription(int alarm_code) {
        // Decompose the code into the listed alarm values, largest first

        ArrayList<SingleAlarm> ret = new ArrayList<SingleAlarm>();
        int val;

        int rest = alarm_code;
        for(int i=alarmList.size()-1; i>=0; i--){
            val = alarmList.get(i).val;
            if(rest>=val){
                ret.add(alarmList.get(i));
                rest = rest-val;
            }
            if(rest==0){
                break;
            }
        }
        return ret;

    }
    /**
     * The lookup walks this list from the end, so entries must stay in ascending value order.
     */
    public AxiomaAlarm() {
        alarmList = new ArrayList<SingleAlarm>();

        alarmList.add(new SingleAlarm(4,"Low Battery"));
        alarmList.add(new SingleAlarm(8,"Hardware error / tamper"));
        alarmList.add(new SingleAlarm(16,"Empty spool"));
        alarmList.add(new SingleAlarm(32,"Leakage"));
        alarmList.add(new SingleAlarm(48,"Temporary Error - Leakage"));
        alarmList.add(new SingleAlarm(96,"Negative flow"));
        alarmList.add(new SingleAlarm(112,"Temporary Error - Negative flow"));
        alarmList.add(new SingleAlarm(128,"Freeze"));
        alarmList.add(new SingleAlarm(144,"Temporary Error - Freeze"));
        alarmList.add(new SingleAlarm(160,"Burst"));
        alarmList.add(new SingleAlarm(176,"Temporary Error - Burst"));
    }
}
