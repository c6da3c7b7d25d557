/*
 * Uploads each pending Messaggio as its own request and reports one combined outcome. doWork
 * builds one UploadTask per message, seeds a PartialStatus sized to their count and hands the
 * sub-tasks to a TasksHandler, which reports back through notifyTaskChanged. The PartialStatus
 * stored as this task's status is the shared state. Each notification advances it, and when its
 * step count reaches the total, the children's failures decide between a final success and a
 * failure.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;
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

public class UpdateMessaggiTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Number of messages found by doWork, used only in the final success message.
     */
    int total = 0;

    public UpdateMessaggiTask(Context context, String taskId, String taskMessage) {
        super(context, taskId, taskMessage, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        List<BaseTask> subTasks = new ArrayList<>();
        List<Messaggio> messaggiToSend = CommonsDAO.getMessaggiToSend();
        total = messaggiToSend.size();
        for (Messaggio messaggio : messaggiToSend) {
            // Task ids follow the pattern messaggio-<id>, e.g. messaggio-42; each sub-task holds
            // its own Messaggio.
            subTasks.add(new UploadTask(context, "messaggio-" + messaggio.id, messaggio));
        }
        // Must be set before the handler starts, because notifyTaskChanged casts the current
        // status to PartialStatus. With no messages no step would ever report, so it ends here.
        if (subTasks.isEmpty()) {
            setStatus(new SuccessfulStatus("Nessun elemento da sincronizzare."));
            return;
        }
        setStatus(new PartialStatus(subTasks.size()));
        new TasksHandler(subTasks, this).start();
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status subTaskStatus) {
        // The cast relies on doWork having stored a PartialStatus before the handler started; any
        // other status here would throw ClassCastException.
        PartialStatus partialStatus = (PartialStatus) getStatus();
        partialStatus.next(subTaskStatus);
        // Once the last step is counted, all collected child statuses are inspected; before that,
        // the updated partial status is set again so observers see progress.
        if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
            StringBuilder error = new StringBuilder();
            // Error messages of failed children are joined, each followed by a newline; a single
            // failure makes the whole task fail.
            for (Status status : partialStatus.getChildrenStatus()) {
                if (status instanceof FailedStatus) {
                    error.append(((FailedStatus) status).getErrorMessage()).append("\n");
                }
            }
            if (error.length() == 0) {
                String message = total == 0 ?
                        "Nessun elemento da sincronizzare." :
                        String.format("%d messaggi sincronizzati con successo.", total);
                setStatus(new SuccessfulStatus(message));
            } else {
                setStatus(new FailedStatus(error.toString()));
            }
        } else {
            setStatus(partialStatus);
        }
    }

    /**
     * Sends a single message through updateMessaggio, keyed by its id, and is created with a null
     * task message.
     */
    private class UploadTask extends BaseTask {
        private Messaggio messaggio;

        private UploadTask(Context context, String taskId, Messaggio messaggio) {
            super(context, taskId, null, TaskType.UPLOAD);
            this.messaggio = messaggio;
        }

        @Override
        public void doWork() {
            setStatus(new StartedStatus());
            RestClient.getService(context, SyncDownService.class)
                    .updateMessaggio(messaggio.id, messaggio).
                    enqueue(new Callback<ApiResponse<Messaggio>>() {
                        @Override
                        @EverythingIsNonNull
                        public void onResponse(Call<ApiResponse<Messaggio>> call, Response<ApiResponse<Messaggio>> response) {
                            // Success carries the server message; the Messaggio returned in the
                            // body is not read.
                            if (checkResponse(response)) {
                                setStatus(new SuccessfulStatus(response.body().message));
                            }
                        }

                        @Override
                        @EverythingIsNonNull
                        public void onFailure(Call<ApiResponse<Messaggio>> call, Throwable throwable) {
                            // This failure message becomes one line of the parent's combined error
                            // text.
                            setStatus(new FailedStatus(throwable.getMessage()));
                        }
                    });
        }
    }
}
