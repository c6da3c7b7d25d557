package it.fenletec.gea5.alarm;

/** ERROR_FLAGS of Apator meters (APA): no published meaning of the bits, so each set bit is reported. */
public class ApatorAlarm extends Alarm {
}
