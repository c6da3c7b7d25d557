/*
 * Downloads the Diagnostica list from the sync service and replaces the local table with it.
 * doWork marks the task started and enqueues an asynchronous call. The callback clears the table,
 * stores the rows and reports the server message as success, or reports the error message as a
 * failure. Callers learn the outcome only through the status, because doWork returns before the
 * response arrives.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Diagnostica;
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

public class DiagnosticheTask extends BaseTask {

    public DiagnosticheTask(Context context, String taskName, String progressTitle) {
        super(context, taskName, progressTitle, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        RestClient.getService(context, SyncDownService.class)
                .getDiagnostiche()
                .enqueue(new Callback<ApiResponse<List<Diagnostica>>>() {

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<ApiResponse<List<Diagnostica>>> call,
                            Response<ApiResponse<List<Diagnostica>>> response) {

                        // The table is cleared and refilled only for a response that checkResponse
                        // accepts.
                        if (checkResponse(response)) {
                            // Clearing before storing means local rows missing from the response
                            // are removed rather than kept beside the new ones.
                            CommonsDAO.clearTable(Diagnostica.class);
                            // Unlike the other download tasks shown, this passes false as the
                            // second argument; what that flag changes is decided inside
                            // CommonsDAO.
                            CommonsDAO.createOrUpdate(
                                    response.body().data,
                                    false);
                            setStatus(new SuccessfulStatus(response.body().message));
                        }
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse<List<Diagnostica>>> call, Throwable t) {
                        // Transport or conversion failure: the local table keeps its previous rows
                        // and the message may be null.
                        setStatus(new FailedStatus(t.getMessage()));
                    }
                });
    }

}
