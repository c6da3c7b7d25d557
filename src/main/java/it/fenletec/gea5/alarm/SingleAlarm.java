package it.fenletec.gea5.alarm;

/** One decoded alarm: its value in the code and its description. */
public class SingleAlarm {
    public int val;
    public String desc;

    public SingleAlarm(int val, String desc) {
        this.val = val;
        this.desc = desc;
    }
}
