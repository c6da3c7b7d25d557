package it.fenletec.gea5.alarm;

/** ERROR_FLAGS of Watertech meters (WTT): no published meaning of the bits, so each set bit is reported. */
public class WatertechAlarm extends Alarm {
}
