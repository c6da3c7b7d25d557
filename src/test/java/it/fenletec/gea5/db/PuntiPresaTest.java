/*
 * Checks the PuntoPresa and PuntoErogazione entities and PreseDAO against the ActiveAndroid
 * database, with ActiveAndroid's Application so Robolectric sets up the database. One test builds
 * a presa and its erogazione from a saved census configuration and links the erogazione to a
 * Lettura; the other stores two prese and checks which of them are selected for upload.
 */
package it.fenletec.gea5.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.activeandroid.app.Application.class)
public class PuntiPresaTest {

    @Test
    public void puntiFromConfigurazione_andCampoCollegato() {
        // Reader number 12 is expected to prefix the generated punto_presa_id.
        AppContext.Letturista = new Letturista();
        AppContext.Letturista.letturista_numero = 12;
        ConfigurazioneCensimentoPrese config = new ConfigurazioneCensimentoPrese();
        config.configurazione_id = 1;
        config.ente_id = 3;
        config.fornitura = "A";
        // genera_punto_presa_id true makes the presa get an id; genera_punto_erogazione_id false
        // leaves the erogazione id null.
        config.genera_punto_presa_id = true;
        config.genera_punto_erogazione_id = false;
        // With campo_collegamento "matricola", setCampoCollegato copies the reading's matricola,
        // and a null matricola clears campo_collegato.
        config.campo_collegamento = "matricola";
        config.save();

        PuntoPresa presa = new PuntoPresa(config);
        assertTrue(presa.punto_presa_id, presa.punto_presa_id.startsWith("12"));
        assertEquals(3, presa.ente_id);
        assertEquals("A", presa.fornitura);
        PuntoErogazione erogazione = new PuntoErogazione(presa, config);
        assertNull(erogazione.punto_erogazione_id);
        assertEquals(presa.punto_presa_id, erogazione.punto_presa_id);

        Lettura lettura = new Lettura();
        lettura.ente_id = 3;
        lettura.fornitura = "A";
        lettura.matricola = "MAT-77";
        erogazione.setCampoCollegato(lettura);
        assertEquals("MAT-77", erogazione.campo_collegato);
        lettura.matricola = null;
        erogazione.setCampoCollegato(lettura);
        assertNull(erogazione.campo_collegato);
    }

    @Test
    public void preseToUpload_areTheModifiedOnes_withTheirErogazioni() {
        // P1 is unmodified and P2 modified, each with one erogazione whose id is "E" plus the
        // presa id.
        for (String id : new String[]{"P1", "P2"}) {
            PuntoPresa presa = new PuntoPresa();
            presa.punto_presa_id = id;
            presa.data_ora = new Date(1000L);
            presa.fornitura = "A";
            presa.modificato = id.equals("P2");
            presa.save();
            PuntoErogazione erogazione = new PuntoErogazione();
            erogazione.punto_erogazione_id = "E" + id;
            erogazione.punto_presa_id = id;
            erogazione.data_ora = new Date(2000L);
            erogazione.save();
        }

        // Only the modified presa P2 comes back, with its own data_ora 1000 and its erogazione EP2
        // attached.
        List<PuntoPresa> toUpload = PreseDAO.getPreseToUpload(RuntimeEnvironment.getApplication());
        assertEquals(1, toUpload.size());
        assertEquals("P2", toUpload.get(0).punto_presa_id);
        assertEquals(new Date(1000L), toUpload.get(0).data_ora);
        assertEquals("EP2", toUpload.get(0).puntiErogazione.get(0).punto_erogazione_id);
    }
}
