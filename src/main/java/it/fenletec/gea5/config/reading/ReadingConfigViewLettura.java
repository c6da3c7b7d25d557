package it.fenletec.gea5.config.reading;

import java.io.Serializable;

/**
 * How one rilevazione is shown in the reading screen: the label of its field and whether the
 * line with the last reading is shown. Passed to the fragment through its arguments.
 */
public class ReadingConfigViewLettura implements Serializable {

    private static final long serialVersionUID = 1L;

    public String Label;
    public boolean LastReading;

    public ReadingConfigViewLettura(String label, boolean lastReading) {
        Label = label;
        LastReading = lastReading;
    }
}
