package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class DiehlAlarm extends Alarm{

    /**
     * Entries must stay in ascending value order, because the lookup stops at the first value
     * above the code.
     */
    public DiehlAlarm(){
        alarmList = new ArrayList<SingleAlarm>();

        alarmList.add(new SingleAlarm(1,"There has been unclipping/cutting"));
        alarmList.add(new SingleAlarm(2,"There is unclipping/cutting"));
        alarmList.add(new SingleAlarm(4,"There was fraud"));
        alarmList.add(new SingleAlarm(8,"There is fraud"));
        alarmList.add(new SingleAlarm(10,"The counter is block"));
        alarmList.add(new SingleAlarm(20,"There was overflow"));
        alarmList.add(new SingleAlarm(40,"It was shot underflow"));
        alarmList.add(new SingleAlarm(80,"There is backflow"));
        alarmList.add(new SingleAlarm(100,"There was a leak"));
        alarmList.add(new SingleAlarm(200,"There is a leak"));
        alarmList.add(new SingleAlarm(8000,"Generic"));
    }

    /**
     * Returns exactly one item: the entry before the first value above the code. Example: 50
     * returns the 40 entry, 8 the 8 entry, and 9000 returns the 8000 entry. Zero and negative
     * codes return the item with value 0 and an empty description.
     */
    @Override
    public ArrayList<SingleAlarm> getAlarmDescription(int alarm_code) {
        ArrayList<SingleAlarm> ret = new ArrayList<SingleAlarm>();
        // create last item and init to EmptyDesc
        SingleAlarm lastKeyItem = new SingleAlarm(0,"");
        if(alarm_code!=0){
            for (SingleAlarm keyItem : alarmList) {
                if (alarm_code < keyItem.val) {
                    // found
                    ret.add(lastKeyItem);
                    return ret;
                }
                lastKeyItem = keyItem;
            }
        }
        // zero code or beyond the last threshold
        ret.add(lastKeyItem);
        return ret;
    }
}
