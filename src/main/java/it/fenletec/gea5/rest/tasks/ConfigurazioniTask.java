/*
 * Downloads the Configurazione list from the sync service and replaces the locally stored
 * configurations with it. doWork sets a started status, enqueues an asynchronous Retrofit call and
 * returns before the request ends. The callback then either stores the data, re-initialises the
 * reading configuration and reports success with the server message, or reports the error message
 * as a failure. The status set on this task is the only result callers receive.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.reading.ReadingConfigHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Configurazione;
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

public class ConfigurazioniTask extends BaseTask {

    public ConfigurazioniTask(Context context, String taskName, String progressTitle) {
        super(context, taskName, progressTitle, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        RestClient.getService(context, SyncDownService.class)
                .getConfigurazioni()
                .enqueue(new Callback<ApiResponse<List<Configurazione>>>() {

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<ApiResponse<List<Configurazione>>> call,
                            Response<ApiResponse<List<Configurazione>>> response) {

                        // Nothing is written unless checkResponse accepts the response, and the
                        // body is read only after that check.
                        if (checkResponse(response)) {
                            // Dropping first makes the table an exact copy of the server list, so
                            // configurations removed on the server do not linger locally.
                            CommonsDAO.dropConfigurazioni();
                            CommonsDAO.createOrUpdate(
                                    response.body().data,
                                    true);
                            // Called only after the table has been refilled, so anything it loads
                            // from stored configurations reflects this download.
                            ReadingConfigHelper.initialize();
                            setStatus(new SuccessfulStatus(response.body().message));
                        }
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse<List<Configurazione>>> call, Throwable t) {
                        // Retrofit calls onFailure for transport or conversion errors, not for
                        // HTTP error codes. The message can be null, and the stored configurations
                        // are left as they were.
                        setStatus(new FailedStatus(t.getMessage()));
                    }
                });
    }

}
