/*
 * Downloads the Form list from the sync service and replaces the local Form table with it. doWork
 * sets a started status and enqueues the request. The callback clears the table, saves each
 * received Form one by one and reports success with the server message, or reports the error
 * message on failure. Because the call is asynchronous, the status is the only way the outcome
 * reaches callers.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Form;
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

public class FormTask extends BaseTask {

    public FormTask(Context context, String taskName, String progressTitle) {
        super(context, taskName, progressTitle, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        RestClient.getService(context, SyncDownService.class)
                .getForm()
                .enqueue(new Callback<ApiResponse<List<Form>>>() {

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<ApiResponse<List<Form>>> call,
                            Response<ApiResponse<List<Form>>> response) {

                        // The table is cleared and refilled only when checkResponse accepts the
                        // response.
                        if (checkResponse(response)) {
                            // Clearing first means Forms the server no longer returns disappear
                            // locally. Skipping it would keep stale Forms alongside the new ones.
                            CommonsDAO.clearTable(Form.class);
                            // Each entity saves itself here instead of going through
                            // CommonsDAO.createOrUpdate like the other download tasks. An empty
                            // list leaves the table empty.
                            for (Form f : response.body().data) {
                                f.save();
                            }
                            setStatus(new SuccessfulStatus(response.body().message));
                        }
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse<List<Form>>> call, Throwable t) {
                        // Network or conversion failure: the table keeps its old rows and the
                        // message may be null.
                        setStatus(new FailedStatus(t.getMessage()));
                    }
                });
    }

}
