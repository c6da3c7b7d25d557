package it.fenletec.gea5.alarm;

import java.util.ArrayList;

/**
 * Status word of B METER meters (BMT): the status byte of EN 13757-3. Bits 0-1 are one field (the
 * application status), bits 2-4 are flags, bits 5-7 are manufacturer specific.
 */
public class BMeterAlarm extends Alarm {
    public BMeterAlarm() {
        alarmList = new ArrayList<SingleAlarm>();

        alarmList.add(new SingleAlarm(1, "Application busy"));
        alarmList.add(new SingleAlarm(2, "Application error"));
        alarmList.add(new SingleAlarm(3, "Abnormal situation"));
        alarmList.add(new SingleAlarm(4, "Power low"));
        alarmList.add(new SingleAlarm(8, "Permanent error"));
        alarmList.add(new SingleAlarm(16, "Temporary error"));
        alarmList.add(new SingleAlarm(32, "Bit 5 (manufacturer specific)"));
        alarmList.add(new SingleAlarm(64, "Bit 6 (manufacturer specific)"));
        alarmList.add(new SingleAlarm(128, "Bit 7 (manufacturer specific)"));
    }

    @Override
    public ArrayList<SingleAlarm> getAlarmDescription(int alarm_code) {
        ArrayList<SingleAlarm> ret = new ArrayList<SingleAlarm>();
        for (SingleAlarm item : alarmList) {
            // the application status takes bits 0-1 together
            int mask = item.val < 4 ? 3 : item.val;
            if ((alarm_code & mask) == item.val) {
                ret.add(item);
            }
        }
        return ret;
    }
}
