/*
 * Downloads the Ente list from the sync service and writes it into local storage with
 * createOrUpdate. doWork sets a started status and enqueues the request, then returns. The
 * Retrofit callback stores the data and reports the server message as success, or reports the
 * throwable message as a failure. Unlike ContatoriTask, no table is cleared before writing.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Ente;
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

public class EntiTask extends BaseTask {

    public EntiTask(Context context, String taskName, String progressTitle) {
        super(context, taskName, progressTitle, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        RestClient.getService(context, SyncDownService.class)
                .getEnti()
                .enqueue(new Callback<ApiResponse<List<Ente>>>() {

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<ApiResponse<List<Ente>>> call,
                            Response<ApiResponse<List<Ente>>> response) {

                        // The data is stored only when checkResponse accepts the response.
                        if (checkResponse(response)) {
                            // No clearTable call precedes this, so rows that the server no longer
                            // sends are not removed by this task.
                            CommonsDAO.createOrUpdate(
                                    response.body().data,
                                    true);
                            setStatus(new SuccessfulStatus(response.body().message));
                        }
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse<List<Ente>>> call, Throwable t) {
                        // Called for network or parsing errors, not for HTTP error codes; nothing
                        // is written to storage.
                        setStatus(new FailedStatus(t.getMessage()));
                    }
                });
    }

}
