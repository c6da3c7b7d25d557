/*
 * Uploads pending Attivita records in batches of ten and marks those the server confirms as sent.
 * doWork splits the pending list into sub-tasks, stores a PartialStatus sized to the batch count
 * and starts a TasksHandler. notifyTaskChanged advances that status for each reported sub-task
 * status. At the last step it turns the status into a single success, or into a failure listing
 * the batch errors. Each batch request returns the uuids the server accepted.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.entities.Attivita;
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

public class UploadAttivitaTask extends BaseTask implements TasksHandler.TasksHandlerListener {

  /**
   * Number of records sent per request.
   */
  private static final int LIMIT = 10;

  /**
   * Count of records, not batches, used in the final success message.
   */
  int total = 0;

  public UploadAttivitaTask(Context context, String taskId, String taskMessage) {
    super(context, taskId, taskMessage, TaskType.UPLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());
    List<BaseTask> subTasks = new ArrayList<>();
    List<Attivita> toSend = AttivitaDAO.getToSend();
    total = toSend.size();
    // Walks the list in strides of LIMIT, e.g. 23 records give subLists [0,10), [10,20) and
    // [20,23) with ids attivita-upload-0, -10 and -20; Math.min keeps the last end within the
    // size.
    for (int i = 0; i < toSend.size(); i += LIMIT) {
      // subList returns a view backed by the fetched list rather than a copy.
      subTasks.add(new UploadTask(context, "attivita-upload-" + i, toSend.subList(i, Math.min(i + LIMIT, toSend.size()))));
    }

    if (subTasks.isEmpty()) {
      setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
    } else {
      // Total steps equal the batch count, so 23 records give 3 steps; this status must be current
      // before the handler starts reporting.
      setStatus(new PartialStatus(subTasks.size()));
      new TasksHandler(subTasks, this).start();
    }
  }

  @Override
  public void notifyTaskChanged(BaseTask task, Status subTaskStatus) {
    PartialStatus partialStatus = (PartialStatus) getStatus();
    partialStatus.next(subTaskStatus);
    // Child statuses are scanned only when every step is counted; until then the same
    // PartialStatus is set again to publish progress.
    if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
      StringBuilder error = new StringBuilder();
      for (Status status : partialStatus.getChildrenStatus()) {
        if (status instanceof FailedStatus) {
          // Each failed batch adds its message plus a newline; one failure fails the whole task
          // even if other batches succeeded and were already marked sent.
          error.append(((FailedStatus) status).getErrorMessage()).append("\n");
        }
      }
      if (error.length() == 0) {
        String message = total == 0 ?
            "Nessun elemento da sincronizzare." :
            String.format("%d attività sincronizzate con successo.", total);
        setStatus(new SuccessfulStatus(message));
      } else {
        setStatus(new FailedStatus(error.toString()));
      }
    } else {
      setStatus(partialStatus);
    }
  }

  /**
   * A static nested class keeps no reference to the outer task and works only on its own batch.
   */
  private static class UploadTask extends BaseTask {

    private List<Attivita> attivita;

    private UploadTask(Context context, String taskId, List<Attivita> attivita) {
      super(context, taskId, null, TaskType.UPLOAD);
      this.attivita = attivita;
    }

    @Override
    public void doWork() {
      RestClient.getService(context, SyncDownService.class)
          .uploadAttivita(attivita).enqueue(new Callback<ApiResponse<List<String>>>() {
        @Override
        @EverythingIsNonNull
        public void onResponse(Call<ApiResponse<List<String>>> call,
                               Response<ApiResponse<List<String>>> response) {
          if (checkResponse(response)) {
            for (Attivita activity: attivita) {
              // Only records whose uuid is in the returned list are flagged and saved; the others
              // keep their inviato value unchanged.
              if (response.body().data.contains(activity.uuid)) {
                activity.inviato = true;
                activity.save();
              }
            }
            setStatus(new SuccessfulStatus(response.body().message));
          }
        }

        @Override
        @EverythingIsNonNull
        public void onFailure(Call<ApiResponse<List<String>>> call,
                              Throwable throwable) {
          setStatus(new FailedStatus(throwable.getMessage()));
        }
      });
    }

  }

}
