/*
 * Merges the server's warehouse items into the local table instead of replacing it. It deletes
 * local rows whose stato is an empty string, then saves each received item only if no row with its
 * magazzino_id exists. Rows with a non-empty stato survive and keep their local values.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Magazzino;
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

public class MagazzinoTask extends BaseTask {

    public MagazzinoTask(Context context, String name, String description) {
        super(context, name, description, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        // Ottengo il magazzino
        RestClient.getService(super.context, SyncDownService.class).getMagazzino().enqueue(new Callback<ApiResponse<List<Magazzino>>>() {

            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Magazzino>>> call, Response<ApiResponse<List<Magazzino>>> response) {
                if(checkResponse(response)) {
                    // Elimino gli elementi locali senza stato
                    new Delete().from(Magazzino.class).where("stato = ''").execute();
                    // Ed inserisco gli elementi mancanti
                    for(Magazzino mag : response.body().data) {
                        // Example: if local item 4 has a non-empty stato and the server sends
                        // items 4 and 5, item 4 is kept unchanged and only item 5 is inserted. The
                        // check runs one query for each received item.
                        if(!new Select().from(Magazzino.class).where("magazzino_id = ?", mag.magazzino_id).exists())
                            mag.save();
                    }
                    // Imposto il messaggio
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }
            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Magazzino>>> call, Throwable t) {
                // Only the throwable's own message is reported, with no fallback to its cause.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });

    }

}
