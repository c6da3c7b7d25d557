/*
 * Downloads the Fascetta list from the sync service and replaces the local table with it through
 * insertFascette. doWork sets a started status and enqueues the call. The callback clears the
 * table, inserts the received rows and reports success with the server message, or reports the
 * throwable message as a failure. The outcome is known only from the status, since the request
 * completes after doWork returns.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Fascetta;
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

public class FascetteTask extends BaseTask {

    public FascetteTask(Context context, String taskName, String progressTitle) {
        super(context, taskName, progressTitle, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        RestClient.getService(context, SyncDownService.class)
                .getFascette()
                .enqueue(new Callback<ApiResponse<List<Fascetta>>>() {

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<ApiResponse<List<Fascetta>>> call,
                            Response<ApiResponse<List<Fascetta>>> response) {

                        // Clearing and inserting happen only for a response accepted by
                        // checkResponse.
                        if (checkResponse(response)) {
                            // The table is emptied first so that, after the insert, it holds
                            // exactly the rows from this response.
                            CommonsDAO.clearTable(Fascetta.class);
                            // Uses the dedicated insertFascette rather than the generic
                            // createOrUpdate used by the other download tasks.
                            CommonsDAO.insertFascette(response.body().data);
                            setStatus(new SuccessfulStatus(response.body().message));
                        }
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse<List<Fascetta>>> call, Throwable t) {
                        // On a transport failure the existing rows stay in place and the reported
                        // message may be null.
                        setStatus(new FailedStatus(t.getMessage()));
                    }
                });
    }

}
