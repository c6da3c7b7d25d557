/*
 * Uploads pending PuntoPresa records, five per request, and deletes locally each one the server
 * confirms, together with its PuntoErogazione rows. doWork batches the list from PreseDAO into
 * sub-tasks, records a PartialStatus with one step per batch and starts a TasksHandler that
 * reports each sub-task status to notifyTaskChanged. That method advances the shared
 * PartialStatus. After the last step it reports a combined success or the joined error messages of
 * the failed batches.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class UploadPuntiPresaTask extends BaseTask implements TasksHandler.TasksHandlerListener {

  /**
   * Five records per request, so 12 records make three batches of 5, 5 and 2.
   */
  private static final int LIMIT = 5;

  /**
   * Record count for the success message; the batch count lives in the PartialStatus.
   */
  private int total = 0;

  public UploadPuntiPresaTask(Context context, String taskId, String taskMessage) {
    super(context, taskId, taskMessage, TaskType.UPLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());
    List<BaseTask> subTasks = new ArrayList<>();
    List<PuntoPresa> preseToUpload = PreseDAO.getPreseToUpload(context);

    total = preseToUpload.size();

    for (int i = 0; i < preseToUpload.size(); i += LIMIT) {
      // Each batch is a subList view from i to min(i+5, size), e.g. for 12 records the ids are
      // punti-presa-upload-0, -5 and -10.
      subTasks.add(new UploadTask(context, "punti-presa-upload-" + i, preseToUpload.subList(i, Math.min(i + LIMIT, preseToUpload.size()))));
    }

    if (subTasks.isEmpty()) {
      setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
    } else {
      // PartialStatus has to be set before starting the handler because notifyTaskChanged casts
      // whatever status is current.
      setStatus(new PartialStatus(subTasks.size()));
      new TasksHandler(subTasks, this).start();
    }
  }

  @Override
  public void notifyTaskChanged(BaseTask task, Status subTaskStatus) {
    PartialStatus partialStatus = (PartialStatus) getStatus();
    partialStatus.next(subTaskStatus);
    // When the step count reaches the total, e.g. the third step of three batches, failures are
    // collected; otherwise the updated partial status is set again.
    if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
      StringBuilder error = new StringBuilder();
      for (Status status : partialStatus.getChildrenStatus()) {
        if (status instanceof FailedStatus) {
          // Failed batch messages are joined one per line; with no failure the task succeeds with
          // the record count.
          error.append(((FailedStatus) status).getErrorMessage()).append("\n");
        }
      }
      if (error.length() == 0) {
        String message = total == 0 ?
            "Nessun elemento da sincronizzare." :
            String.format("%d punti presa sincronizzati con successo.", total);
        setStatus(new SuccessfulStatus(message));
      } else {
        setStatus(new FailedStatus(error.toString()));
      }
    } else {
      setStatus(partialStatus);
    }
  }

  /**
   * A static nested sub-task holding one batch; it never touches the outer task's fields.
   */
  private static class UploadTask extends BaseTask {

    private List<PuntoPresa> puntiPresa;

    private UploadTask(Context context, String taskId, List<PuntoPresa> puntiPresa) {
      super(context, taskId, null, TaskType.UPLOAD);
      this.puntiPresa = puntiPresa;
    }

    @Override
    public void doWork() {
      RestClient.getService(context, SyncDownService.class)
          .uploadPuntiPresa(puntiPresa)
          .enqueue(new Callback<ApiResponse<List<String>>>() {
        @Override
        @EverythingIsNonNull
        public void onResponse(Call<ApiResponse<List<String>>> call,
                               Response<ApiResponse<List<String>>> response) {
          if (checkResponse(response)) {
            for (PuntoPresa presa : puntiPresa) {
              // The response lists the punto_presa_id values the server stored, and only those
              // records are removed locally.
              if (response.body().data.contains(presa.punto_presa_id)) {
                // PuntoErogazione rows that share the punto_presa_id are deleted before the presa
                // row itself, so no erogazione row is left pointing at a removed presa.
                new Delete()
                    .from(PuntoErogazione.class)
                    .where("punto_presa_id = ?", presa.punto_presa_id)
                    .execute();
                presa.delete();
              }
            }
            setStatus(new SuccessfulStatus(response.body().message));
          }
        }
        @Override
        @EverythingIsNonNull
        public void onFailure(Call<ApiResponse<List<String>>> call,
                              Throwable throwable) {
          // On failure nothing is deleted, so the whole batch remains local.
          setStatus(new FailedStatus(throwable.getMessage()));
        }
      });
    }

  }

}
