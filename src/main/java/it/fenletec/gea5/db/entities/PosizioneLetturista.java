/*
 * ActiveAndroid model of posizioni_letturista; RestClient.GSON writes and reads dataoraposizione
 * as text shaped yyyy-MM-dd HH:mm:ss.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Posizione GPS del letturista.
 */
@Table(name = "posizioni_letturista")
public class PosizioneLetturista extends Model {
    @Column
    @Expose
    public Date dataoraposizione;
}
