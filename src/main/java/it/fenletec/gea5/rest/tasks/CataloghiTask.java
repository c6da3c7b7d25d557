/*
 * Downloads the Catalogo list and makes it the complete local copy, clearing the table and then
 * writing the whole reply.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Catalogo;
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

public class CataloghiTask extends BaseTask {

    public CataloghiTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService downService = RestClient.getService(context, SyncDownService.class);

        downService.getCataloghi().enqueue(new Callback<ApiResponse<List<Catalogo>>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<List<Catalogo>>> call, Response<ApiResponse<List<Catalogo>>> response) {
                    if (checkResponse(response)) {
                        // Old catalogues are removed only after a 2xx reply; clearing earlier
                        // would lose them whenever the request fails.
                        CommonsDAO.clearTable(Catalogo.class);
                        // The whole list is written in a single createOrUpdate call rather than
                        // one save per item.
                        CommonsDAO.createOrUpdate(response.body().data, true);
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<Catalogo>>> call, Throwable t) {
                    // A failed call keeps the existing catalogues and reports the throwable's
                    // message.
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
    }
}
