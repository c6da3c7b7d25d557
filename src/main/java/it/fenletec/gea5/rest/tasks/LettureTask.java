/*
 * Downloads readings in pages and then acknowledges them to the server. doWork may clear the local
 * reading tables, then asks for the reading count. It builds one DownloadTask per LIMIT-sized page
 * plus a final AcknowledgeTask and hands them to a TasksHandler, with itself as the listener.
 * Download tasks append the ids they receive to the shared ids list. The acknowledge task sends
 * that list, stores the acknowledged count in total and deletes local readings the server did not
 * acknowledge. notifyTaskChanged folds each child status into a PartialStatus and sets the final
 * success or failure once the current step reaches the total.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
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

/**
 * Gruppo di task per sincronizzare le letture:
 * 1) Ottiene il numero di letture da scaricare
 * 2) Crea un DownloadTask per ogni blocco di LIMIT letture da scaricare
 * 3) Se la richiesta fallisce, imposta un messaggio di errore
 * 4) Crea l'AcknowledgeTask
 *
 */
public class LettureTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Page size: each DownloadTask asks for at most this many readings, and page offsets advance
     * by this amount.
     */
    private static final int LIMIT = 100;
    /**
     * Passed unchanged to the count request and to every page request.
     */
    private boolean refresh;
    /**
     * Shared by the inner tasks: download tasks add the ids of the readings they saved, and the
     * acknowledge task sends them and then trims the list to those the server did not acknowledge.
     */
    private List<Integer> ids;
    /**
     * Set only by a successful acknowledge task to the number of acknowledged ids. It stays 0
     * otherwise, and 0 selects the "nothing to synchronize" message.
     */
    private int total;

    /**
     * Task che sincronizza le letture
     * @param context Context.
     * @param name Nome del task.
     * @param refresh Forza il refresh.
     */
    public LettureTask(Context context, String name, String description, boolean refresh) {
        super(context, name, description, TaskType.DOWNLOAD);
        this.ids = new ArrayList<>();
        this.total = 0;
        this.refresh = refresh;
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        // Se la lavorazione è terminata, svuoto le tabelle locali prima di iniziare il download
        if(AppContext.Letturista.fine_lavorazione > 0) {
            // Clearing runs synchronously before the count request is even sent, so it cannot
            // remove rows saved by the download tasks.
            CommonsDAO.clearTable(Lettura.class);
            CommonsDAO.clearTable(LetturaRilevazione.class);
            CommonsDAO.clearTable(LetturaFoto.class);
            CommonsDAO.clearTable(ActivityEntity.class);
        }

        // Ottengo il numero delle letture
        RestClient.getService(super.context, SyncDownService.class).getLettureCount(refresh).enqueue(new Callback<ApiResponse<Integer>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<Integer>> call, Response<ApiResponse<Integer>> response) {
                if(checkResponse(response)) {
                    // Costruisco la lista da eseguire
                    List<BaseTask> tasks = new ArrayList<>();
                    // Example: a count of 250 gives offsets 0, 100 and 200, so three download
                    // tasks. A count of 0 gives none, and only the acknowledge task is queued.
                    for(int i = 0; i < response.body().data; i += LIMIT) {
                        tasks.add(new DownloadTask(context, "letture-download-" + i, i));
                    }
                    // Appended last because it sends ids, which the download tasks fill. The
                    // PartialStatus set next must be in place before the handler starts, because
                    // notifyTaskChanged casts the current status to PartialStatus. With 250
                    // readings it has four steps.
                    tasks.add(new AcknowledgeTask(context, "letture-acknowledge"));

                    // Inizio il download
                    setStatus(new PartialStatus(tasks.size()));
                    (new TasksHandler(tasks, LettureTask.this)).start();
                }
            }
            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<Integer>> call, Throwable t) {
                // Falls back to the cause's message when the throwable's own message is null or
                // empty. errorMessage can still be null when there is no cause.
                String errorMessage = t.getMessage();
                if(JavaHelper.isNullOrEmpty(errorMessage)) {
                    Throwable cause = t.getCause();
                    if(cause != null) errorMessage = cause.getMessage();
                }
                setStatus(new FailedStatus(errorMessage));
            }
        });
    }

    /**
     * Riceve notifiche dai sotto-task.
     * @param task Task che ha cambiato stato.
     */
    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        // Depends on doWork having set a PartialStatus before any child reports.
        PartialStatus currentStatus = (PartialStatus) getStatus();
        currentStatus.next(status);
        // Before the last step, the same PartialStatus is set again after next has updated it. At
        // the last step, the messages of failed children are joined with newlines. For example,
        // with four steps and one failed download, the final status is a FailedStatus holding that
        // message plus a trailing newline.
        if(currentStatus.getCurrentStep() == currentStatus.getTotalSteps()) {
            StringBuilder taskErrorMessages = new StringBuilder();
            for(Status s : currentStatus.getChildrenStatus()) {
                if(s instanceof FailedStatus) {
                    taskErrorMessages.append(((FailedStatus) s).getErrorMessage()).append("\n");
                }
            }
            // With no failed children, the success message is built from total, which the
            // acknowledge task filled.
            if(taskErrorMessages.length() == 0) {
                String message;
                if(total == 0) message = "Nessun elemento da sincronizzare.";
                else message = String.format("%d letture sincronizzate con successo.", total);
                setStatus(new SuccessfulStatus(message));
            } else {
                setStatus(new FailedStatus(taskErrorMessages.toString()));
            }
        }
        else setStatus(currentStatus);
    }

    // Sotto-task: download delle letture

    private class DownloadTask extends BaseTask {

        /**
         * Index of the first reading in this page, always a multiple of LIMIT.
         */
        private int offset;

        private DownloadTask(Context context, String name, int offset) {
            super(context, name, null, TaskType.DOWNLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {

            // Asks for one page: at most LIMIT readings starting at offset, with the outer refresh
            // flag.
            RestClient.getService(super.context, SyncDownService.class).getLetture(refresh, LIMIT, offset).enqueue(new Callback<ApiResponse<List<Lettura>>>() {

                @Override
                public void onResponse(Call<ApiResponse<List<Lettura>>> call, Response<ApiResponse<List<Lettura>>> response) {
                    if (checkResponse(response)) {
                        // Salvo le letture
                        CommonsDAO.createOrUpdateLetture(response.body().data);
                        logIfMainThread("DownloadTask");

                        // Aggiungo gli ids all'array
                        for (Lettura lettura : response.body().data) {
                            // Ids are added only after the page has been passed to CommonsDAO, so
                            // the acknowledge task reports only readings handed over for saving.
                            ids.add(lettura.lettura_id);
                        }

                        setStatus(new SuccessfulStatus(null));
                    }
                }

                @EverythingIsNonNull
                @Override
                public void onFailure(Call<ApiResponse<List<Lettura>>> call, Throwable t) {
                    // Same message fallback as in the count request.
                    String errorMessage = t.getMessage();
                    if (JavaHelper.isNullOrEmpty(errorMessage)) {
                        Throwable cause = t.getCause();
                        if (cause != null) errorMessage = cause.getMessage();
                    }
                    setStatus(new FailedStatus(errorMessage));
                }
            });

        }

    }

    // Sotto-task: esecuzione della sync acknowledge

    private class AcknowledgeTask extends BaseTask {

        private AcknowledgeTask(Context context, String name) {
            super(context, name, null, TaskType.DOWNLOAD);
        }

        @Override
        public void doWork() {

            // Sends every id gathered so far. The reply's data lists the ids the server
            // acknowledged.
            RestClient.getService(super.context, SyncDownService.class).lettureAcknowledgeSync(ids).enqueue(new Callback<ApiResponse<List<Integer>>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<List<Integer>>> call, Response<ApiResponse<List<Integer>>> response) {
                    // Example: ids [5, 7, 9] and a reply of [5, 9] give total 2, leave ids as [7]
                    // and delete the local reading with lettura_id 7.
                    if(checkResponse(response)) {

                        // Imposto il totale
                        total = response.body().data.size();

                        // Log se non chiamato in background
                        logIfMainThread("AcknowledgeTask");

                        // Rimuovo gli ids dalla lista
                        ids.removeAll(response.body().data);

                        // Elimino quelle che sono rimaste nelle letture
                        if(ids.size() > 0) {
                            // The size check above keeps the clause from becoming "lettura_id IN
                            // ()". The ids [7, 8] produce "lettura_id IN (7,8)".
                            StringBuilder where = new StringBuilder();
                            where.append("lettura_id IN (");
                            for(int i = 0; i < ids.size(); i++) {
                                where.append(ids.get(i));
                                // A comma follows every id except the last one.
                                if(i < ids.size() - 1) where.append(",");
                            }
                            where.append(")");
                            new Delete().from(Lettura.class).where(where.toString()).execute();
                        }

                        // Imposto il messaggio
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }
                @EverythingIsNonNull
                @Override
                public void onFailure(Call<ApiResponse<List<Integer>>> call, Throwable t) {
                    // Same message fallback as in the count request.
                    String errorMessage = t.getMessage();
                    if(JavaHelper.isNullOrEmpty(errorMessage)) {
                        Throwable cause = t.getCause();
                        if(cause != null) errorMessage = cause.getMessage();
                    }
                    setStatus(new FailedStatus(errorMessage));
                }
            });
        }
    }

}
