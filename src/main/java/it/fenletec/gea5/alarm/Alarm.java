package it.fenletec.gea5.alarm;

import java.util.ArrayList;

/**
 * Alarm table of a manufacturer. Without a published table of its own, a manufacturer's code is
 * read bit by bit: each set bit (0 to 15) is one alarm, named by its number.
 */
public abstract class Alarm {
    protected ArrayList<SingleAlarm> alarmList;

    public Alarm() {
        alarmList = new ArrayList<SingleAlarm>();
        for (int bit = 0; bit < 16; bit++) {
            alarmList.add(new SingleAlarm(1 << bit, "Bit " + bit));
        }
    }

    /** Every entry whose bits are all set in the code. */
    public ArrayList<SingleAlarm> getAlarmDescription(int alarm_code) {
        ArrayList<SingleAlarm> ret = new ArrayList<SingleAlarm>();
        for (SingleAlarm item : alarmList) {
            if ((alarm_code & item.val) == item.val) {
                ret.add(item);
            }
        }
        return ret;
    }
}
