/*
 * Downloads the GeaSystem records. Once the response is accepted, it clears the local table and
 * writes the returned list, so the table holds only the latest server data. A failed request sets
 * a failed status with the error message and leaves the table untouched.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;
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

public class SystemTask extends BaseTask {
    public SystemTask(Context context, String key, String name) {
        super(context, key, name, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        Call<ApiResponse<List<GeaSystem>>> call = RestClient.getService(context, SyncDownService.class).getSystem();
        call.enqueue(new Callback<ApiResponse<List<GeaSystem>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<GeaSystem>>> call, Response<ApiResponse<List<GeaSystem>>> response) {
                if (checkResponse(response)) {
                    CommonsDAO.clearTable(GeaSystem.class);
                    // Called without the extra true flag that the Segnalazione and
                    // SottoSegnalazione downloads pass.
                    CommonsDAO.createOrUpdate(response.body().data);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<GeaSystem>>> call, Throwable t) {
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
