/*
 * Downloads the Lavorazione list from the sync service and stores it through createOrUpdate.
 * doWork sets a started status, enqueues the call and returns immediately. The Retrofit callback
 * writes the data and reports the server message as success, or reports the throwable's message as
 * a failure. No clearing step runs, so existing rows the server no longer sends stay in the table.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Lavorazione;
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

public class LavorazioniTask extends BaseTask {

    public LavorazioniTask(Context context, String taskName, String progressTitle) {
        super(context, taskName, progressTitle, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        RestClient.getService(context, SyncDownService.class)
                .getLavorazioni()
                .enqueue(new Callback<ApiResponse<List<Lavorazione>>>() {

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<ApiResponse<List<Lavorazione>>> call,
                            Response<ApiResponse<List<Lavorazione>>> response) {

                        // Data is written only for a response that checkResponse accepts.
                        if (checkResponse(response)) {
                            // No clearTable precedes this, so the download adds to or updates
                            // local rows without deleting any.
                            CommonsDAO.createOrUpdate(
                                    response.body().data,
                                    true);
                            setStatus(new SuccessfulStatus(response.body().message));
                        }
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse<List<Lavorazione>>> call, Throwable t) {
                        // Reached on transport or parsing errors, not HTTP error codes; local rows
                        // are left unchanged and the message may be null.
                        setStatus(new FailedStatus(t.getMessage()));
                    }
                });
    }

}
