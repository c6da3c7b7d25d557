/*
 * Downloads all SottoSegnalazione records and writes them with createOrUpdate when the response is
 * accepted. Unlike SegnalazioniTask and SystemTask, it does not clear the table first, so local
 * rows missing from the response are not removed here. On success the status carries the server
 * message, and on failure the message of the thrown error.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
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

public class SottoSegnalazioniTask extends BaseTask {
    public SottoSegnalazioniTask(Context context, String key, String name) {
        super(context, key, name, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        Call<ApiResponse<List<SottoSegnalazione>>> call = RestClient.getService(context, SyncDownService.class).getSottoSegnalazioni();
        call.enqueue(new Callback<ApiResponse<List<SottoSegnalazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<SottoSegnalazione>>> call, Response<ApiResponse<List<SottoSegnalazione>>> response) {
                if (checkResponse(response)) {
                    // Passes the same true flag as the Segnalazione download.
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<SottoSegnalazione>>> call, Throwable t) {
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
