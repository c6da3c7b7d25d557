/*
 * Downloads the Contatore list from the sync service and makes the local table match it. doWork
 * sets a started status, enqueues the request and returns at once. The Retrofit callback later
 * clears the table, stores the received rows and sets a success status carrying the server
 * message. On a transport error it sets a failed status with the error text instead.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Contatore;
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

public class ContatoriTask extends BaseTask {

    public ContatoriTask(Context context, String taskName, String progressTitle) {
        super(context, taskName, progressTitle, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        RestClient.getService(context, SyncDownService.class)
                .getContatori()
                .enqueue(new Callback<ApiResponse<List<Contatore>>>() {

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<ApiResponse<List<Contatore>>> call,
                            Response<ApiResponse<List<Contatore>>> response) {

                        // Only a response accepted by checkResponse reaches the table, and on this
                        // path no local row is deleted otherwise.
                        if (checkResponse(response)) {
                            // The clear must precede the insert: swapped, it would wipe the rows
                            // just written, and skipped, rows deleted on the server would stay.
                            CommonsDAO.clearTable(Contatore.class);
                            CommonsDAO.createOrUpdate(
                                    response.body().data,
                                    true);
                            setStatus(new SuccessfulStatus(response.body().message));
                        }
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse<List<Contatore>>> call, Throwable t) {

                        // Reached on network or parsing errors; the message may be null and the
                        // table is not touched.
                        setStatus(new FailedStatus(t.getMessage()));
                    }
                });
    }

}
