package it.fenletec.gea5.alarm;

/** ERROR_FLAGS of Itron meters (ITU): no published meaning of the bits, so each set bit is reported. */
public class ItronAlarm extends Alarm {
}
