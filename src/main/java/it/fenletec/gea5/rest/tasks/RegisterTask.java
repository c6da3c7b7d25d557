/*
 * Uploads readings to the server in pages of LIMIT and then records the outcome locally. doWork
 * counts the readings to send and queues one UploadTask per page, then one UploadCheckTask per
 * page, then UpdateStatusTask and UpdateStatusFailTask. It runs them all through a TasksHandler
 * with this task as listener. Upload responses fill ids, invalid and errors, and check responses
 * add to invalid and idsError. The two update tasks read ids and idsError to change local states,
 * while notifyTaskChanged tracks the PartialStatus and builds one summary status after the last
 * step.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.util.Log;

import com.activeandroid.query.Update;
import com.google.gson.reflect.TypeToken;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.entities.RegisterCheckResponse;
import it.fenletec.gea5.rest.entities.RegisterResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.WarningStatus;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class RegisterTask extends BaseTask implements TasksHandler.TasksHandlerListener {
    /**
     * Number of readings in each upload or check request, and also the offset step, so 12 readings
     * give pages at 0, 5 and 10.
     */
    private static final int LIMIT = 5;
    /**
     * Reading ids that the server reported as registered; UpdateStatusTask marks these as sent.
     */
    private List<Integer> ids = new ArrayList<>();
    /**
     * Sum of the errors counts from the upload responses; any value above zero makes the final
     * status a failure.
     */
    private int errors = 0;
    /**
     * Readings ignored as already registered, summed from both the upload and the check responses.
     */
    private int invalid = 0;
    /**
     * Ids returned by the check requests as in error. UpdateStatusFailTask moves these back to
     * 'LET', and a non-empty list on its own gives a warning.
     */
    private List<Integer> idsError = new ArrayList<>();

    /**
     * When true, the page count comes from the old-readings query, and the flag is also passed to
     * the page query.
     */
    private boolean oldLetture=false;
    /**
     * Passed negated to both the count query and the page queries.
     */
    private boolean onlyReadings=false;
    public RegisterTask(Context context, String key, String name, boolean oldLettureParam, boolean onlyReadings) {
        super(context, key, name, TaskType.UPLOAD);
        this.oldLetture=oldLettureParam;
        this.onlyReadings = onlyReadings;
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        List<BaseTask> uTasks = new ArrayList<>();

        int count;
        if (oldLetture){
            count = StatisticsDAO.getCountOldReadings();
        }
        else
            count = StatisticsDAO.getLettureToUploadCount(!onlyReadings);

        for (int offset = 0; offset < count; offset += LIMIT) {
            uTasks.add(new UploadTask(context, "letture-upload-" + offset, offset));
        }


        // The upload and check loops share the same count, so 12 readings give 3 upload tasks, 3
        // check tasks and the 2 update tasks, 8 steps in all.
        for (int offset = 0; offset < count; offset += LIMIT) {
            uTasks.add(new UploadCheckTask(context, "letture-check-" + offset, offset));
        }

        // The update tasks are added after every upload and check page, because they act on ids
        // and idsError, which those responses fill.
        uTasks.add(new UpdateStatusTask(context, "letture-status-update"));
        uTasks.add(new  UpdateStatusFailTask(context,"letture-status-fail-update"));

        // Set before the handler starts so that notifyTaskChanged can cast getStatus() to
        // PartialStatus.
        setStatus(new PartialStatus(uTasks.size()));

        new TasksHandler(uTasks, RegisterTask.this).start();
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        PartialStatus partialStatus = (PartialStatus) getStatus();

        partialStatus.next(status);

        if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
            StringBuilder errors = new StringBuilder();

            for (Status childStatus : partialStatus.getChildrenStatus()) {
                if (childStatus instanceof FailedStatus) {
                    errors.append(((FailedStatus) childStatus).getErrorMessage()).append("\n");
                }
            }

            // The summary uses the shared counters, for example 7 registered, 1 ignored, 0 in
            // error and 2 to retransmit.
            String msg = String.format("Record registrati con successo: %d.\nRecord ignorati perché già registrati: %d.\nRecord in errore: %d.\nRecord da ritrasmettere: %d.", ids.size(), invalid, RegisterTask.this.errors, idsError.size());
            // Priority order: any failed child gives a failure with the joined child messages.
            // Otherwise invalid or errors above zero give a failure with the summary, pending
            // retransmissions alone give a warning, and only a clean run succeeds. With the
            // numbers above the result is a failure, because one record was ignored.
            setStatus(errors.length() == 0 ? invalid > 0 || RegisterTask.this.errors > 0 ? new FailedStatus(msg) : (idsError.size() > 0 ? new WarningStatus(msg) : new SuccessfulStatus(msg)) : new FailedStatus(errors.toString()));
        } else
            setStatus(partialStatus);
    }

    private class UploadTask extends BaseTask {
        private int offset;

        private UploadTask(Context context, String key, int offset) {
            super(context, key, null, TaskType.UPLOAD);
            this.offset = offset;
        }



        @Override
        public void doWork() {
            // Reads its page from the database at its own offset when it runs, with the same flags
            // used for the count in doWork.
            List<Lettura> readings = ReadingsDAO.getListReadingsToUpload(true, LIMIT, offset, oldLetture, !onlyReadings);

            Call<ApiResponse<RegisterResponse>> call = RestClient.getService(context, SyncDownService.class)
                    .uploadLetture(readings);

            call.enqueue(new Callback<ApiResponse<RegisterResponse>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<RegisterResponse>> call, Response<ApiResponse<RegisterResponse>> response) {
                    ApiResponse<RegisterResponse> body = null;
                    // The error body can be read only once, so its text is kept for the message below.
                    String errorBodyString = null;

                        // A successful response body is used as is. For any other code the error
                        // body is parsed as the same ApiResponse JSON, and if reading or parsing
                        // throws, body stays null.
                        if (response.isSuccessful())
                            // Successo 200, dati presenti
                            body = response.body();
                        else {

                            try {
                                // Errore 400, dati assenti
                                errorBodyString = response.errorBody().string();
                                body = RestClient.GSON.fromJson(errorBodyString,
                                        new TypeToken<ApiResponse<RegisterResponse>>() {
                                        }.getType());
                            } catch (Exception e) {
                            }
                        }




                    // Without data the page is reported as failed. The raw error body is used as
                    // the message, or the HTTP message if there is none or reading it threw.
                    if (body == null || body.data == null) {
                        // Errore, dati assenti
                        setStatus(new FailedStatus(errorBodyString != null ? errorBodyString : response.message()));
                        return;
                    }

                    // A response without the successful list fails the page before invalid and
                    // errors are added, so its counts never reach the summary.
                    if(body.data.successful!=null)
                    {

                        ids.addAll(body.data.successful);
                    }else{

                        setStatus(new FailedStatus( "successful array is null"));
                        return;
                    }

                    // These counters are shared by every page and read by notifyTaskChanged to
                    // build the summary.
                    invalid += body.data.invalid;
                    errors += body.data.errors;

                    setStatus(new SuccessfulStatus(null));

                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<RegisterResponse>> call, Throwable t) {
                    // Reports the cause's message when both the cause and its message exist; in
                    // every other case the fixed message is used.
                    boolean errorMsg = true;
                    if (t != null) {
                        if (t.getCause() != null) {
                            if (t.getCause().getMessage() != null) {
                                setStatus(new FailedStatus(t.getCause().getMessage()));
                                errorMsg = false;
                            }
                        }
                    }
                    if(errorMsg)
                        setStatus(new FailedStatus("Request letture failed!"));
                }
            });
        }
    }

    private class UploadCheckTask extends BaseTask {
        private int offset;

        private UploadCheckTask(Context context, String key, int offset) {
            super(context, key, null, TaskType.UPLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {
            // Reads the page at this offset with the same flags as UploadTask and sends it to the
            // check endpoint.
            List<Lettura> readings = ReadingsDAO.getListReadingsToUpload(true, LIMIT, offset, oldLetture, !onlyReadings);


            Log.d("TRASMISSIONE", "WORK CHECK TASK");
            Call<ApiResponse<RegisterCheckResponse>> call = RestClient.getService(context, SyncDownService.class)
                    .checkUploadLetture(readings);

            call.enqueue(new Callback<ApiResponse<RegisterCheckResponse>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<RegisterCheckResponse>> call, Response<ApiResponse<RegisterCheckResponse>> response) {
                    ApiResponse<RegisterCheckResponse> body = null;
                    // The error body can be read only once, so its text is kept for the message below.
                    String errorBodyString = null;

                    // Parsed the same way as in UploadTask: the error body of an unsuccessful
                    // response is read once and parsed, and a failure leaves body null.
                    if (response.isSuccessful()) {
                        // Successo 200, dati presenti
                        body = response.body();
                        Log.d("TRASMISSIONE", "WORK CHECK TASK "+response.toString());
                    }
                    else {

                        try {
                            // Errore 400, dati assenti
                            errorBodyString = response.errorBody().string();
                            body = RestClient.GSON.fromJson(errorBodyString, new TypeToken<ApiResponse<RegisterCheckResponse>>() {
                            }.getType());
                        } catch (Exception ignored) {
                        }
                    }

                    if (body == null || body.data == null) {
                        // Errore, dati assenti
                        setStatus(new FailedStatus(errorBodyString != null ? errorBodyString : response.message()));
                        return;
                    }

                    Log.d("TRASMISSIONE", "WORK CHECK TASK "+body.toString());

                    // invalid goes into the same counter as the uploads; the errors here are a
                    // list of ids, kept for UpdateStatusFailTask.
                    invalid += body.data.invalid;
                    idsError.addAll(body.data.errors);

                    setStatus(new SuccessfulStatus(null));
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<RegisterCheckResponse>> call, Throwable t) {
                    // A missing cause throws a NullPointerException here, which is caught and
                    // replaced by the fixed message.
                    try {
                        setStatus(new FailedStatus(t.getCause().getMessage()));
                    } catch (Exception e) {
                        setStatus(new FailedStatus("Error onFailure /check_register"));
                    }
                    t.printStackTrace();
                }
            });
        }
    }

    private class UpdateStatusTask extends BaseTask {

        private UpdateStatusTask(Context context, String key) {
            super(context, key, null, TaskType.UPLOAD);
        }

        @Override
        public void doWork() {
            // Builds a clause such as "lettura_id IN (4,7)" from the registered ids; with no ids
            // nothing is updated, and the step still succeeds.
            if (ids.size() > 0) {
                StringBuilder builder = new StringBuilder().append("lettura_id IN (");
                for (int i = 0; i < ids.size(); i++) {
                    builder.append(ids.get(i));
                    if (i < ids.size() - 1)
                        builder.append(",");
                }
                builder.append(")");

                // Runs before the next line, which appends " AND stato = 'LET'" to the same
                // builder, so the photo update covers all registered ids whatever their reading
                // state.
                new Update(LetturaFoto.class).set("inviato = 1").where(builder.toString()).execute();
                // Only readings still in 'LET' become 'SPE'; readings in any other state keep
                // their state.
                new Update(Lettura.class).set("stato = 'SPE'").where(builder.append(" AND stato = 'LET'").toString()).execute();
            }

            setStatus(new SuccessfulStatus(null));
        }
    }

    private class UpdateStatusFailTask extends BaseTask {
        private UpdateStatusFailTask(Context context, String key) {
            super(context, key, null, TaskType.UPLOAD);
        }

        @Override
        public void doWork() {
            StringBuilder builder = null;
            Log.d("TRASMISSIONE", "WORK CHECK fail task "+RegisterTask.this.idsError.size());
            // For example, idsError [3,9] gives "lettura_id IN (3,9) AND stato = 'SPE'", which
            // puts those readings back to 'LET'.
            if(RegisterTask.this.idsError.size() > 0) {
                builder = new StringBuilder().append("lettura_id IN (");
                for (int i = 0; i < RegisterTask.this.idsError.size(); i++) {
                    builder.append(RegisterTask.this.idsError.get(i));
                    if (i < RegisterTask.this.idsError.size() - 1)
                        builder.append(",");
                }
                builder.append(")").append(" AND stato = 'SPE'");

                Log.d("TRASMISSIONE", "Where builder "+builder.toString());

                new Update(Lettura.class).set("stato = 'LET'").where(builder.toString()).execute();
            }

            // Reports success even when the list is empty.
            setStatus(new SuccessfulStatus(null));
        }
    }

}
