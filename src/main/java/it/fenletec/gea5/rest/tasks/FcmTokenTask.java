/*
 * Uploads the stored push-notification token for the current Letturista and saves the server's
 * copy back locally. doWork first checks three conditions: a token is saved in preferences, the
 * encrypted preferences record a first activation, and a Letturista is in session. If any check
 * fails, the task ends successfully with a "no data" message and makes no request. Otherwise the
 * token is copied onto the session Letturista, saved locally and sent. The response then replaces
 * both the stored record and the session object.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class FcmTokenTask extends BaseTask {

    public FcmTokenTask(Context context, String taskName, String progressTitle) {
        super(context, taskName, progressTitle, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        SharedPreferencesStorage storage = new SharedPreferencesStorage(context,
                context.getString(R.string.preference_gea));
        // All three conditions must hold. The null check on AppContext.Letturista comes last, so
        // the preference reads run first. pref_first_activation defaults to false when missing,
        // which skips the upload.
        if (storage.contains("fcmToken")
                && (new SharedPreferencesStorage(context, context.getPackageName() + "_preferences_crypt").get("pref_first_activation", false))
                && AppContext.Letturista != null) {
            // The token is written to the session object and saved locally before the request. It
            // therefore stays stored on the device even if the upload later fails.
            AppContext.Letturista.fcm_token = storage.get("fcmToken", "");
            AppContext.Letturista.save();
            // -- Log --
            LogService.geaLog(context, "TRASMISSIONE", "FCMTOEN TASK token:" + AppContext.Letturista.fcm_token);
            // Unlike the download tasks, this uses getServiceLog, and the id travels separately
            // from the full Letturista body.
            RestClient.getServiceLog(context, SyncDownService.class)
                    .updateFcmToken(AppContext.Letturista.letturista_id, AppContext.Letturista)
                    .enqueue(new Callback<ApiResponse<Letturista>>() {

                        @Override
                        @EverythingIsNonNull
                        public void onResponse(
                                Call<ApiResponse<Letturista>> call,
                                Response<ApiResponse<Letturista>> response) {
                            // -- Log --
                            LogService.geaLog(context, "TRASMISSIONE", "FCMTOKEN TASK RESPONDED " + response.isSuccessful());
                            // Only an accepted response replaces the local record and the session
                            // object.
                            if (checkResponse(response)) {
                                Letturista l = response.body().data;
                                // The server's version is persisted and then made the session
                                // Letturista, so later code sees any fields the server changed.
                                CommonsDAO.createOrUpdate(l);
                                // setto i nuovi dati del letturista in sessione
                                AppContext.Letturista = l;
                                setStatus(new SuccessfulStatus(response.body().message));
                            }
                        }

                        @Override
                        @EverythingIsNonNull
                        public void onFailure(Call<ApiResponse<Letturista>> call, Throwable t) {
                            // -- Log --
                            LogService.geaLog(context, "TRASMISSIONE", "FCMTOEN TASK FAILURE " + t.getMessage());
                            // The cause's message is preferred when a cause exists. For example, a
                            // wrapped connection error reports the inner message rather than the
                            // wrapper's.
                            String message = t.getMessage();
                            if (t.getCause() != null) {
                                message = t.getCause().getMessage();
                            }
                            setStatus(new FailedStatus(message));
                        }
                    });
        } else {
            // A missing token, no first activation or no logged-in Letturista is treated as
            // nothing to do, not as an error.
            setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
        }
    }
}
