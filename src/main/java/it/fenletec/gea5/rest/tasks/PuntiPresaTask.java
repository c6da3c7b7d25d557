/*
 * Refreshes the delivery points in four steps: it deletes every unmodified local row, asks the
 * server for the total count, splits the download into pages of LIMIT rows and fetches each page
 * with a DownloadTask. The child tasks run under a TasksHandler with this task as listener.
 * notifyTaskChanged advances the PartialStatus that was set before the handler started. After the
 * last step it turns that status into a single success, or a failure that joins every child error
 * message. Rows marked as modified survive the refresh.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.CommonsDAO;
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

public class PuntiPresaTask extends BaseTask implements TasksHandler.TasksHandlerListener {
    /**
     * Page size for each download request and also the step between offsets.
     */
    private static final int LIMIT = 100;

    public PuntiPresaTask(Context context, String key, String name) {
        super(context, key, name, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        // Drop local data that has not been modified before downloading it again
        new Delete().from(PuntoErogazione.class).where("punto_presa_id IN (SELECT punto_presa_id FROM punti_presa WHERE modificato = ?)", false).execute();
        // The PuntoErogazione delete above must run first, because its subquery finds the
        // unmodified punti_presa rows that this line removes; in reverse order the subquery would
        // find none and the related rows would stay.
        new Delete().from(PuntoPresa.class).where("modificato = ?", false).execute();
        Call<ApiResponse<Integer>> call = RestClient.getService(context, SyncDownService.class).getPuntiPresaCount();
        call.enqueue(new Callback<ApiResponse<Integer>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<Integer>> call, Response<ApiResponse<Integer>> response) {
                if (checkResponse(response)) {

                    int count = response.body().data;
                    // With zero records no child tasks are created, and the task finishes at once
                    // with a success message.
                    if(count==0){
                        setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
                    }else {
                        List<BaseTask> dlTasks = new ArrayList<>();

                        // For a count of 250 this makes offsets 0, 100 and 200, so three pages,
                        // the last one covering rows 200 to 249.
                        for (int offset = 0; offset < count; offset += LIMIT) {
                            dlTasks.add(new DownloadTask(context, "punti-presa-download-" + offset, offset));
                        }

                        // Set before the handler starts so that notifyTaskChanged can cast
                        // getStatus() to PartialStatus; with three pages it expects three steps.
                        setStatus(new PartialStatus(dlTasks.size()));

                        new TasksHandler(dlTasks, PuntiPresaTask.this).start();
                    }
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<Integer>> call, Throwable t) {
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        PartialStatus partialStatus = (PartialStatus) getStatus();

        partialStatus.next(status);

        // Completion is reached when the step counter equals the page count. Only then are the
        // FailedStatus children collected, one message per line, and any single failure makes the
        // whole download fail.
        if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
            StringBuilder errors = new StringBuilder();

            for (Status childStatus : partialStatus.getChildrenStatus()) {
                if (childStatus instanceof FailedStatus) {
                    errors.append(((FailedStatus) childStatus).getErrorMessage()).append("\n");
                }
            }

            setStatus(errors.length() == 0 ? new SuccessfulStatus("Operazione eseguita con successo!") : new FailedStatus(errors.toString()));
        } else
            setStatus(partialStatus);
    }

    private class DownloadTask extends BaseTask {
        private int offset;

        private DownloadTask(Context context, String key, int offset) {
            super(context, key, null, TaskType.DOWNLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {
            // Each page asks for LIMIT rows starting at its own offset and stores them through
            // createOrUpdatePuntiPresa.
            Call<ApiResponse<List<PuntoPresa>>> call = RestClient.getService(context, SyncDownService.class)
                    .getPuntiPresa(LIMIT, offset);
            call.enqueue(new Callback<ApiResponse<List<PuntoPresa>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<PuntoPresa>>> call, Response<ApiResponse<List<PuntoPresa>>> response) {
                    if (checkResponse(response)) {
                        CommonsDAO.createOrUpdatePuntiPresa(response.body().data);
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<PuntoPresa>>> call, Throwable t) {
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
        }
    }
}
