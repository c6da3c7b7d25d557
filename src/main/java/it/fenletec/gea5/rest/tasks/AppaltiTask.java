/*
 * Downloads the Appalto list and replaces the local copy. After a 2xx reply it drops the stored
 * Appalto data, gives every item a non-null nome and writes the list with
 * CommonsDAO.createOrUpdate. Errors are reported through checkResponse or onFailure and leave the
 * local data as it was.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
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

public class AppaltiTask extends BaseTask {

    public AppaltiTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService downService = RestClient.getService(context, SyncDownService.class);

        downService.getAppalti().enqueue(new Callback<ApiResponse<List<Appalto>>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<List<Appalto>>> call, Response<ApiResponse<List<Appalto>>> response) {
                    if (checkResponse(response)) {
                        // Dropping happens before the write, so the stored set mirrors the reply
                        // instead of merging with older rows.
                        CommonsDAO.dropAppalti();
                        for(Appalto appalto: response.body().data){
                            // A null nome becomes an empty string, so each written Appalto has a
                            // non-null name; a server item with nome null is saved with nome "".
                            if(appalto.nome==null){
                                appalto.nome = "";
                            }
                        }
                        // Logs whether this database write runs on the main thread.
                        logIfMainThread("AppaltiTask");
                        CommonsDAO.createOrUpdate(response.body().data);
                        setStatus(new SuccessfulStatus(response.body().message));

                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<Appalto>>> call, Throwable t) {
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
    }
}
