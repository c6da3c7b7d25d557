/*
 * Changes the reader's terminal number on the server. doWork writes the new number into the shared
 * AppContext.Letturista, sends that object and persists it locally on an accepted response. On a
 * rejected response or a network failure it puts the previous number back in memory.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class NumeroTerminaleTask extends BaseTask {

    /**
     * The terminal number to send, fixed when the task is built.
     */
    private int numeroTerminale;

    public NumeroTerminaleTask(Context context, String name, String description, int numeroTerminale) {
        super(context, name, description, TaskType.UPLOAD);
        this.numeroTerminale = numeroTerminale;
    }

    @Override
    public void doWork() {

        // Setto il nuovo numeroTerminale
        setStatus(new StartedStatus());
        // Captured before the overwrite so that both failure callbacks can restore it.
        final int oldNumeroTerminale = AppContext.Letturista.letturista_numero;
        // Changed first because the request body is AppContext.Letturista itself, so
        // AppContext.Letturista must be non-null when doWork runs.
        AppContext.Letturista.letturista_numero = numeroTerminale;

        // Eseguo la richiesta
        RestClient.getService(super.context, SyncDownService.class)
                .updateNumeroTerminale(AppContext.Letturista.letturista_id, AppContext.Letturista)
                .enqueue(new Callback<ApiResponse<Letturista>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<Letturista>> call, Response<ApiResponse<Letturista>> response) {
                // On rejection the old number is restored in memory before checkResponse reports
                // the error, which ends the task.
                if (!response.isSuccessful()) {
                    AppContext.Letturista.letturista_numero = oldNumeroTerminale;
                }
                if (checkResponse(response)) {
                    // The change reaches the database only here. The failure paths never save, so
                    // they leave the stored row untouched. The Letturista in the response body is
                    // not used.
                    AppContext.Letturista.save();
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<Letturista>> call, Throwable t) {
                // The number is restored in memory before the failure is reported.
                AppContext.Letturista.letturista_numero = oldNumeroTerminale;
                setStatus(new FailedStatus(t.getMessage()));
            }
        });

    }
}
