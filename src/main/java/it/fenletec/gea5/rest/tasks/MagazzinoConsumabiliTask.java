/*
 * Replaces the local consumables stock with the server's list. On an accepted response it deletes
 * every MagazzinoConsumabili row, then saves each received item with its remaining quantity reset
 * to the full quantity. Locally tracked consumption is therefore discarded.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class MagazzinoConsumabiliTask extends BaseTask {

    public MagazzinoConsumabiliTask(Context context, String name, String description) {
        super(context, name, description, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        // Ottengo il magazzino consumabili
        RestClient.getService(super.context, SyncDownService.class).getMagazzinoConsumabili().enqueue(new Callback<ApiResponse<List<MagazzinoConsumabili>>>() {

            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<MagazzinoConsumabili>>> call, Response<ApiResponse<List<MagazzinoConsumabili>>> response) {
                if (checkResponse(response)) {
                    // Pulisco la tabella locale
                    new Delete().from(MagazzinoConsumabili.class).execute();
                    // Inserisco tutti gli elementi con quantità residua = quantità
                    for (MagazzinoConsumabili mag : response.body().data) {
                        // Example: an item received with quantita 10 is stored with
                        // quantita_residua 10, whatever had been consumed from it before.
                        mag.quantita_residua = mag.quantita;
                        // Items are saved one at a time, each with its own save call.
                        mag.save();
                    }
                    // Imposto il messaggio
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }
            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<MagazzinoConsumabili>>> call, Throwable t) {
                // Only the throwable's own message is reported, with no fallback to its cause.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
