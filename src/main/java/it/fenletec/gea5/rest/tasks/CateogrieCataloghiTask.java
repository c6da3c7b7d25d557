/*
 * Downloads the CategorieCatalogo list and writes it with CommonsDAO.createOrUpdate without
 * clearing the table first.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.CategorieCatalogo;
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

public class CateogrieCataloghiTask extends BaseTask {

    public CateogrieCataloghiTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        SyncDownService downService = RestClient.getService(context, SyncDownService.class);

        downService.getCategorieCataloghi().enqueue(new Callback<ApiResponse<List<CategorieCatalogo>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<CategorieCatalogo>>> call, Response<ApiResponse<List<CategorieCatalogo>>> response) {
                // Unlike the Catalogo and CaricoTerminale tasks, no clearTable runs here, so local
                // categories missing from the reply are kept rather than deleted.
                if (checkResponse(response)) {
                    // The thread is logged before and after the write, bracketing the
                    // createOrUpdate call in the log.
                    logIfMainThread("CateogrieCataloghiTask");
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    logIfMainThread("CateogrieCataloghiTask");
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<CategorieCatalogo>>> call, Throwable t) {
                // Failures leave the stored categories as they were and report the throwable's
                // message.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
