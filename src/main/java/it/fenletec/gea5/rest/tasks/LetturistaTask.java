/*
 * Fetches the reader record from the server, saves the first list entry locally and makes it the
 * in-memory AppContext.Letturista. LettureTask reads that object's fine_lavorazione, and
 * NumeroTerminaleTask reads and changes it.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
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

public class LetturistaTask extends BaseTask {

    public LetturistaTask(Context context, String name, String description) {
        super(context, name, description, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        RestClient.getService(super.context, SyncDownService.class).getLetturisti().enqueue(new Callback<ApiResponse<List<Letturista>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Letturista>>> call, Response<ApiResponse<List<Letturista>>> response) {
                if(checkResponse(response))
                {
                    // Only the first element of the list is used. An empty list is a failure.
                    if (response.body().data.isEmpty()) {
                        setStatus(new FailedStatus("Nessun letturista ricevuto."));
                        return;
                    }
                    Letturista letturista = response.body().data.get(0);
                    // The record is saved to the database before it replaces the in-memory
                    // reference. The database row and AppContext then hold the same object.
                    CommonsDAO.createOrUpdate(letturista);
                    AppContext.Letturista = letturista;
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }
            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Letturista>>> call, Throwable t) {
                // Unlike LettureTask, this uses the throwable's message directly, with no fallback
                // to its cause, so the message may be null.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
