/*
 * Replaces the locally stored Alert rows with the list returned by the server's getAlert call and
 * reports progress through the BaseTask status.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Alert;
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

public class AlertTask extends BaseTask {

    public AlertTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        SyncDownService downService = RestClient.getService(context, SyncDownService.class);
        downService.getAlert().enqueue(new Callback<ApiResponse<List<Alert>>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<List<Alert>>> call, Response<ApiResponse<List<Alert>>> response) {
                    // On a non-2xx reply checkResponse sets the status itself, so nothing here
                    // runs and the existing alerts stay untouched.
                    if (checkResponse(response)) {
                        // The table is emptied only after a successful reply, then each alert is
                        // saved one by one; an empty data list leaves the table empty.
                        CommonsDAO.clearTable(Alert.class);
                        for (Alert alert : response.body().data) {
                            alert.save();
                        }
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<Alert>>> call, Throwable t) {
                    // Transport failures, such as no connection, report the throwable's message,
                    // and the stored alerts are kept.
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
    }
}
