package it.fenletec.gea5.alarm;

/** ERROR_FLAGS of Maddalena meters (MAD): no published meaning of the bits, so each set bit is reported. */
public class MaddalenaAlarm extends Alarm {
}
