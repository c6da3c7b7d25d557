/*
 * Uploads pending RadioDato readings in batches of ten and flags as sent each one whose uuid the
 * server returns. doWork logs how many readings are pending, splits them into sub-tasks, stores a
 * PartialStatus sized to the batch count and starts a TasksHandler. Each sub-task status reported
 * to notifyTaskChanged advances that PartialStatus. At the final step the task ends as successful,
 * or as failed with every batch error joined.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.RadioDato;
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

public class UploadRadioDatiTask extends BaseTask implements TasksHandler.TasksHandlerListener {

  /**
   * Number of readings sent per request.
   */
  private static final int LIMIT = 10;

  /**
   * Number of readings found, reported in the log and in the final message.
   */
  int total = 0;

  public UploadRadioDatiTask(Context context, String taskId, String taskMessage) {
    super(context, taskId, taskMessage, TaskType.UPLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());
    List<BaseTask> subTasks = new ArrayList<>();
    List<RadioDato> radioDatiToUpload = ReadingsDAO.getRadioDatiToUpload();
    total = radioDatiToUpload.size();
    // Logged under the RADIODATI tag before batching, so the count appears even when nothing is
    // uploaded.
    UtilityHelper.GeaLog(context, "RADIODATI", "numero di radiodati da uplodare= " + total);
    // E.g. 25 readings give three batches [0,10), [10,20) and [20,25), with ids
    // radiodati-upload-0, -10 and -20.
    for (int i = 0; i < radioDatiToUpload.size(); i += LIMIT) {
      subTasks.add(new UploadTask(context, "radiodati-upload-" + i, radioDatiToUpload.subList(i, Math.min(i + LIMIT, radioDatiToUpload.size()))));
    }

    if (subTasks.isEmpty()) {
      setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
    } else {
      // One step per batch; this status has to be current before the handler starts, since
      // notifyTaskChanged casts it.
      setStatus(new PartialStatus(subTasks.size()));
      new TasksHandler(subTasks, this).start();
    }
  }

  @Override
  public void notifyTaskChanged(BaseTask task, Status subTaskStatus) {
    // The cast fails with ClassCastException on any status other than the PartialStatus stored by
    // doWork.
    PartialStatus partialStatus = (PartialStatus) getStatus();
    partialStatus.next(subTaskStatus);
    // After the last batch, every failed child's message is gathered; otherwise the advanced
    // partial status is set again to publish progress.
    if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
      StringBuilder error = new StringBuilder();
      for (Status status : partialStatus.getChildrenStatus()) {
        if (status instanceof FailedStatus) {
          error.append(((FailedStatus) status).getErrorMessage()).append("\n");
        }
      }
      if (error.length() == 0) {
        String message = total == 0 ?
            "Nessun elemento da sincronizzare." :
            String.format("%d radio dati sincronizzati con successo.", total);
        setStatus(new SuccessfulStatus(message));
      } else {
        setStatus(new FailedStatus(error.toString()));
      }
    } else {
      setStatus(partialStatus);
    }
  }

  /**
   * Sends one batch and marks the accepted readings; it sets no status until the callback runs.
   */
  private static class UploadTask extends BaseTask {

    private List<RadioDato> radioDati;

    private UploadTask(Context context, String taskId, List<RadioDato> radioDati) {
      super(context, taskId, null, TaskType.UPLOAD);
      this.radioDati = radioDati;
    }

    @Override
    public void doWork() {
      RestClient.getService(context, SyncDownService.class)
          .uploadRadioDati(radioDati).enqueue(new Callback<ApiResponse<List<String>>>() {
        @Override
        @EverythingIsNonNull
        public void onResponse(Call<ApiResponse<List<String>>> call,
                               Response<ApiResponse<List<String>>> response) {
          if (checkResponse(response)) {
            for (RadioDato dato : radioDati) {
              // Membership of the uuid in the returned list decides which readings are marked;
              // inviato is an integer flag here, set to 1.
              if (response.body().data.contains(dato.uuid)) {
                dato.inviato = 1;
                // Each accepted reading is saved individually.
                dato.save();
              }
            }
            setStatus(new SuccessfulStatus(response.body().message));
          }
        }

        @Override
        @EverythingIsNonNull
        public void onFailure(Call<ApiResponse<List<String>>> call,
                              Throwable throwable) {
          // A failed request changes no reading, and its message becomes one line of the parent's
          // error.
          setStatus(new FailedStatus(throwable.getMessage()));
        }
      });
    }

  }

}
