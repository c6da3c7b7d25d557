/*
 * Uploads the locally changed Magazzino rows to the sync service and deletes from the local table
 * the ones the server acknowledges. The rows are read synchronously inside doWork and the request
 * is enqueued. The asynchronous callback then performs the delete and sets the final status.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Magazzino;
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

public class UpdateMagazzinoTask extends BaseTask {

  public UpdateMagazzinoTask(Context context, String taskId, String taskMessage) {
    super(context, taskId, taskMessage, TaskType.UPLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());
    // The query runs on the calling thread and its result list is passed directly as the request
    // body; only rows matching the stato filter are sent.
    RestClient.getService(context, SyncDownService.class)
        .uploadMagazzino(new Select().from(Magazzino.class)
            .where("stato != ''")
            .execute()).enqueue(new Callback<ApiResponse<List<Integer>>>() {
      @Override
      @EverythingIsNonNull
      public void onResponse(Call<ApiResponse<List<Integer>>> call, Response<ApiResponse<List<Integer>>> response) {
        if (checkResponse(response)) {
          // The server returns the ids it accepted; they are joined into an IN clause, e.g. data
          // [4, 7, 9] gives magazzino_id IN (4,7,9), with no comma after the last element.
          StringBuilder where = new StringBuilder("magazzino_id IN (");
          for (int i = 0; i < response.body().data.size(); i++) {
            where.append(response.body().data.get(i));
            if (i < response.body().data.size() - 1) {
              where.append(",");
            }
          }
          where.append(")");

          // Only acknowledged rows are removed, so rows the server did not return remain in the
          // local table.
          new Delete().from(Magazzino.class)
              .where(where.toString())
              .execute();

          setStatus(new SuccessfulStatus(response.body().message));
        }
      }

      @Override
      @EverythingIsNonNull
      public void onFailure(Call<ApiResponse<List<Integer>>> call, Throwable throwable) {
        // A transport failure deletes nothing locally.
        setStatus(new FailedStatus(throwable.getMessage()));
      }
    });
  }
}
