/*
 * Downloads the list of TipoRilevazione records from the sync service and stores them locally
 * through CommonsDAO. doWork marks the task started and enqueues the request asynchronously, so it
 * returns before any result exists; the callback later stores the data and sets the final status.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.TipoRilevazione;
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

public class TipiRilevazioneTask extends BaseTask {

  public TipiRilevazioneTask(Context context, String taskId, String taskMessage) {
    super(context, taskId, taskMessage, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    // Started is set before enqueuing so observers see progress while the request is pending.
    setStatus(new StartedStatus());

    RestClient.getService(context, SyncDownService.class).getTipiRilevazione()
        .enqueue(new Callback<ApiResponse<List<TipoRilevazione>>>() {
          @Override
          @EverythingIsNonNull
          public void onResponse(Call<ApiResponse<List<TipoRilevazione>>> call,
                                 Response<ApiResponse<List<TipoRilevazione>>> response) {
            // Data is stored and success reported only when checkResponse accepts the response;
            // the status message is the one sent back by the server.
            if (checkResponse(response)) {
              CommonsDAO.createOrUpdate(response.body().data, true);
              setStatus(new SuccessfulStatus(response.body().message));
            }
          }

          @Override
          @EverythingIsNonNull
          public void onFailure(Call<ApiResponse<List<TipoRilevazione>>> call,
                                Throwable throwable) {
            // Network or conversion errors end the task as failed, carrying the throwable's
            // message.
            setStatus(new FailedStatus(throwable.getMessage()));
          }
        });
  }

}
