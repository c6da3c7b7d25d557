/*
 * Downloads the list of locations and stores it through CommonsDAO.createOrUpdate with the flag
 * set to true. It then reports the server's message as success; on a network failure it reports
 * the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Locazione;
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

public class LocazioniTask extends BaseTask {

    public LocazioniTask(Context context, String name, String description) {
        super(context, name, description, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        // The request is asynchronous: doWork returns right after enqueueing, and the final status
        // is set in one of the callbacks.
        RestClient.getService(super.context, SyncDownService.class).getLocazioni().enqueue(new Callback<ApiResponse<List<Locazione>>>() {

            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Locazione>>> call, Response<ApiResponse<List<Locazione>>> response) {
                if(checkResponse(response)) {
                    // OperazioniTask passes the same true flag, while MessaggiTask uses the
                    // one-argument form.
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }
            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Locazione>>> call, Throwable t) {
                setStatus(new FailedStatus(t.getMessage()));
            }
        });

    }

}
