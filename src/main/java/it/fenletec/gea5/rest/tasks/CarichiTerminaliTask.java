/*
 * Downloads the CaricoTerminale list and stores it as the full local copy; failures from
 * checkResponse or onFailure leave the stored rows unchanged.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.CaricoTerminale;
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

public class CarichiTerminaliTask extends BaseTask {

    public CarichiTerminaliTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService downService = RestClient.getService(context, SyncDownService.class);

        downService.getCarichiTerminali().enqueue(new Callback<ApiResponse<List<CaricoTerminale>>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<List<CaricoTerminale>>> call, Response<ApiResponse<List<CaricoTerminale>>> response) {
                    if (checkResponse(response)) {
                        // Clearing before createOrUpdate makes the table hold exactly the server's
                        // list, so rows the server no longer returns disappear; an empty list
                        // leaves the table empty.
                        CommonsDAO.clearTable(CaricoTerminale.class);
                        CommonsDAO.createOrUpdate(response.body().data, true);
                        // The success text is the server's own message field.
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<CaricoTerminale>>> call, Throwable t) {
                    // A failed call writes nothing, so the previous CaricoTerminale rows remain,
                    // and the throwable's message becomes the status text.
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
    }
}
