/*
 * Uploads the locally stored LetturaExtra readings in batches and then deletes the ones the server
 * acknowledged. doWork counts the readings and creates one UploadTask per batch, plus a final
 * UpdateStatusTask, then hands the list to a TasksHandler that reports back through
 * notifyTaskChanged. Upload tasks add acknowledged ids to the shared ids list; the last sub-task
 * reads it to delete those rows. When every step has reported, the child statuses are merged into
 * one success or failure status for this task.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.LetturaExtra;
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

public class LettureExtraTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Readings per upload request, and also the step between batch offsets.
     */
    private static final int LIMIT = 10;
    /**
     * Shared by the inner tasks: UploadTask appends acknowledged ids, UpdateStatusTask deletes
     * those rows, and the final message counts them.
     */
    private List<Integer> ids = new ArrayList<>();

    public LettureExtraTask(Context context, String taskName, String progressTitle) {
        super(context, taskName, progressTitle, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        List<BaseTask> subTasks = new ArrayList<>();
        int upCounter = StatisticsDAO.getLettureExtraCount();
        // For example, 25 readings give offsets 0, 10 and 20, so three upload tasks. With zero
        // readings, no upload task is created and only the status update runs.
        for (int i = 0; i < upCounter; i += LIMIT) {
            subTasks.add(
                    new UploadTask(
                            context,
                            "letture-extra-upload-" + i,
                            i));
        }
        // Added last, so it follows every upload in the list and can see the ids they collected.
        subTasks.add(new UpdateStatusTask(context, "letture-extra-status-update"));
        // One step per sub-task; with 25 readings that is 3 uploads plus 1 update, so 4 steps.
        setStatus(new PartialStatus(subTasks.size()));
        new TasksHandler(subTasks, this).start();
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        // Relies on doWork having set a PartialStatus before the handler started, so this cast
        // holds for every notification.
        PartialStatus partialStatus = (PartialStatus) getStatus();
        partialStatus.next(status);
        // Once the step count reaches the total, the merge starts. Any FailedStatus makes the
        // whole task fail, with the error messages joined one per line. Otherwise success says "no
        // data" when no ids were collected, or the count, for example "23 record registrati con
        // successo." for 23 ids.
        if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
            StringBuilder errorMessages = new StringBuilder();
            for (Status s : partialStatus.getChildrenStatus()) {
                if (s instanceof FailedStatus) {
                    errorMessages
                            .append(((FailedStatus) s).getErrorMessage())
                            .append("\n");
                }
            }
            setStatus(errorMessages.length() == 0
                    ? new SuccessfulStatus(ids.size() == 0
                    ? "Nessun dato da sincronizzare."
                    : String.format("%d record registrati con successo.", ids.size()))
                    : new FailedStatus(errorMessages.toString()));
        } else {
            // Re-set on each intermediate notification so that listeners see the progress.
            setStatus(partialStatus);
        }
    }

    private class UploadTask extends BaseTask {

        /**
         * Position of this batch in the upload list, passed as the query offset.
         */
        private int offset;

        private UploadTask(Context context, String taskName, int offset) {
            // A null progress title is passed, since sub-tasks report only through the parent's
            // PartialStatus.
            super(context, taskName, null, TaskType.UPLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {
            List<LetturaExtra> letture =
                    ReadingsDAO.getListExtraReadingsToUpload(true, LIMIT, offset);
            RestClient.getService(context, SyncDownService.class)
                    .uploadLettureExtra(letture)
                    .enqueue(new Callback<ApiResponse<List<Integer>>>() {

                        @Override
                        @EverythingIsNonNull
                        public void onResponse(
                                Call<ApiResponse<List<Integer>>> call,
                                Response<ApiResponse<List<Integer>>> response) {

                            // Response entries are matched to the sent readings by position. Only
                            // indexes with a non-null value add that reading's id, so rows the
                            // server did not acknowledge stay stored for a later run.
                            if (checkResponse(response)) {
                                // Raccoglie gli id delle letture per cui il server ha restituito un valore
                                for (int i = 0; i < letture.size(); i++) {
                                    if (response.body().data.get(i) != null) {
                                        ids.add(letture.get(i).lettura_extra_id);
                                    }
                                }
                                // The message is null because the parent builds its own summary
                                // text from ids.
                                setStatus(new SuccessfulStatus(null));
                            }
                        }

                        @Override
                        @EverythingIsNonNull
                        public void onFailure(Call<ApiResponse<List<Integer>>> call, Throwable t) {
                            // A failed batch adds no ids, so its readings are kept; its message
                            // becomes part of the parent's failure text.
                            setStatus(new FailedStatus(t.getMessage()));
                        }
                    });
        }
    }

    private class UpdateStatusTask extends BaseTask {

        private UpdateStatusTask(Context context, String taskName) {
            super(context, taskName, null, TaskType.UPLOAD);
        }

        @Override
        public void doWork() {
            // With no acknowledged ids, nothing is deleted and no empty IN clause is built.
            if (ids.size() > 0) {
                // For example, ids 3, 7 and 12 give the clause "lettura_extra_id IN (3,7,12)".
                StringBuilder clause = new StringBuilder("lettura_extra_id IN (");
                for (int i = 0; i < ids.size(); i++) {
                    clause.append(ids.get(i));
                    if (i < ids.size() - 1) {
                        clause.append(",");
                    }
                }
                clause.append(")");
                // Deletes only the acknowledged readings, removing them from the device after a
                // successful upload.
                new Delete()
                        .from(LetturaExtra.class)
                        .where(clause.toString())
                        .execute();
            }
            // Always reports success; the parent's final status depends on the upload results.
            setStatus(new SuccessfulStatus(null));
        }
    }

}
