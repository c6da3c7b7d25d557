package it.fenletec.gea5.activities.reading.events;

/**
 * Posted on EventBus when a field of a lettura changes, so the other fragments of the same
 * lettura can react (a parent rilevazione totals its children).
 */
public class ReadingContentMessageEvent {

    public int Lettura_id;
    public String Field;
    public String Value;
    // rilevazione_id of the changed field
    public int id;

    public ReadingContentMessageEvent(int letturaId, String field, String value) {
        Lettura_id = letturaId;
        Field = field;
        Value = value;
    }
}
