/*
 * Replaces the local operations table with the server's list. On an accepted response it clears
 * ActivityOperation, stores the received items and reports the server's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityOperation;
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

public class OperazioniTask extends BaseTask {

    public OperazioniTask(Context context, String name, String description) {
        super(context, name, description, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        RestClient.getService(super.context, SyncDownService.class).getOperations().enqueue(new Callback<ApiResponse<List<ActivityOperation>>>() {

            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<ActivityOperation>>> call, Response<ApiResponse<List<ActivityOperation>>> response) {
                if(checkResponse(response)) {
                    // Sostituisco le operazioni nel db locale
                    CommonsDAO.clearTable(ActivityOperation.class);
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<ActivityOperation>>> call, Throwable t) {
                // Only the throwable's own message is reported, with no fallback to its cause.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });

    }
}
