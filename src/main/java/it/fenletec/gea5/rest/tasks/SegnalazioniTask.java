/*
 * Downloads the full list of Segnalazione records and replaces the local table with it. The table
 * is cleared only inside the accepted-response branch, so a failed request leaves the existing
 * rows in place. The status ends as success with the server message, or as failure with the
 * throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Segnalazione;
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

public class SegnalazioniTask extends BaseTask {
    public SegnalazioniTask(Context context, String key, String name) {
        super(context, key, name, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        Call<ApiResponse<List<Segnalazione>>> call = RestClient.getService(context, SyncDownService.class).getSegnalazioni();
        call.enqueue(new Callback<ApiResponse<List<Segnalazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Segnalazione>>> call, Response<ApiResponse<List<Segnalazione>>> response) {
                if (checkResponse(response)) {
                    // Clearing the table before createOrUpdate removes any rows the server no
                    // longer sends.
                    CommonsDAO.clearTable(Segnalazione.class);
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Segnalazione>>> call, Throwable t) {
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
