/*
 * Deletes the main local tables on request, but only when no performed reading is still waiting to
 * be uploaded; it runs synchronously and sends nothing over the network.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

public class ClearTask extends BaseTask {
    public ClearTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DELETE);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        // Refusing here keeps unsent readings from being wiped: the task ends as failed and no
        // table is touched.
        if(ReadingsDAO.hasLettureToUpload()) {
            setStatus(new FailedStatus("Impossibile eliminare dati dal dispositivo: alcune letture effettuate" +
                    " devono ancora essere inviate."));
        }
        else {
            CommonsDAO.clearMainTables();

            setStatus(new SuccessfulStatus("Operazione eseguita con successo!"));
        }
    }
}
