/*
 * Downloads a list of reading ids from the server and deletes the matching local readings through
 * ReadingsDAO. doWork goes further only if three things hold: an fcmToken is in the general
 * preferences, pref_first_activation is set in the encrypted preferences, and
 * AppContext.Letturista is not null. It then saves the token on that Letturista and enqueues one
 * of two calls, chosen by the reset flag. Both callbacks handle the response the same way and end
 * the task through setStatus. If any check fails, the task ends at once with a success status
 * saying there is nothing to sync.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.AbortedReadingsResponse;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.WarningStatus;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class AbortedTask extends BaseTask {
    /**
     * Fixed at construction; true sends the request through getAbortedReadingReset, false through
     * getAbortedReading.
     */
    private boolean reset;

    public AbortedTask(Context context, String tag, String label, boolean reset) {

        super(context, tag, label, TaskType.DOWNLOAD);
        this.reset = reset;
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        // Only the presence of the fcmToken key in these preferences lets the task go further; its
        // value is read below.
        SharedPreferencesStorage generalPrefs = new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));

        if(generalPrefs.contains("fcmToken")){

            SharedPreferencesStorage encryptedPrefs = new SharedPreferencesStorage(context, context.getPackageName() + "_preferences_crypt");

            // The flag defaults to false, so a device where it was never written skips the
            // download.
            if(encryptedPrefs.get("pref_first_activation",false)) {

                if (AppContext.Letturista != null) {
                    // The token is stored on the Letturista and saved before any request is made,
                    // so this update happens even if the call later fails.
                    AppContext.Letturista.fcm_token = generalPrefs.get("fcmToken", "");
                    AppContext.Letturista.save();

                    LogService.geaLog(context,"TRASMISSIONE","FCMTOEN TASK token updated");

                    SyncDownService downService = RestClient.getServiceLog(context, SyncDownService.class);

                    if(reset){
                        downService.getAbortedReadingReset().enqueue(new Callback<ApiResponse<AbortedReadingsResponse>>() {
                            @Override
                            @EverythingIsNonNull
                            public void onResponse(Call<ApiResponse<AbortedReadingsResponse>> call, Response<ApiResponse<AbortedReadingsResponse>> response) {
                                LogService.geaLog(context,"TRASMISSIONE","GET ABORTED READING TASK RESPONDED "+response.isSuccessful());
                                // This block only prints the received ids to standard output; it
                                // does not decide the task's outcome.
                                if(response.isSuccessful()){

                                    ApiResponse<AbortedReadingsResponse> apiResponse = response.body();

                                    System.out.println(apiResponse.data.ids.toArray().toString());
                                }

                                // 404 is tested before checkResponse, so a missing endpoint ends
                                // as a WarningStatus and checkResponse never sets its own
                                // FailedStatus for it.
                                if(response.code()==404){
                                    setStatus(new WarningStatus("API non abilitata"));
                                }

                                else if (checkResponse(response)) {

                                    System.out.println(response.body().data);

                                    // Each id is first looked up locally; only ids with a stored
                                    // Lettura reach deleteReadingAnn, and the others are just
                                    // logged. For example, ids [5, 9] with only 5 stored deletes 5
                                    // and logs 9 as not found. An empty list deletes nothing and
                                    // still ends in SuccessfulStatus.
                                    List<Integer> aborted_reading_id = response.body().data.ids;
                                    for(int id: aborted_reading_id){
                                        Lettura lettura = ReadingsDAO.getLetturaById(id);
                                        if(lettura!=null) {
                                            Log.i("TEST LETTURA", String.valueOf(lettura.lettura_id));
                                            ReadingsDAO.deleteReadingAnn(id);
                                        }
                                        else{
                                            Log.i("TEST LETTURA", "lettura id "+id+" not found");
                                        }
                                    }
                                    setStatus(new SuccessfulStatus("Nessun errore"));
                                }
                            }

                            @Override
                            @EverythingIsNonNull
                            public void onFailure(Call<ApiResponse<AbortedReadingsResponse>> call, Throwable t) {
                                LogService.geaLog(context,"TRASMISSIONE","GET ABORTED READING TASK FAILURE "+t.getMessage());
                                String message = t.getMessage();
                                // When there is a cause, its message replaces the outer one, so a
                                // wrapped exception reports its inner reason.
                                if (t.getCause() != null) message = t.getCause().getMessage();
                                setStatus(new FailedStatus(message));
                            }
                        });
                    }
                    else {
                        // Same handling as the reset branch: 404 gives a warning, other errors go
                        // through checkResponse, and each id found locally is deleted.
                        downService.getAbortedReading().enqueue(new Callback<ApiResponse<AbortedReadingsResponse>>() {
                            @Override
                            @EverythingIsNonNull
                            public void onResponse(Call<ApiResponse<AbortedReadingsResponse>> call, Response<ApiResponse<AbortedReadingsResponse>> response) {
                                LogService.geaLog(context,"TRASMISSIONE","GET ABORTED READING TASK RESPONDED "+response.isSuccessful());
                                if(response.isSuccessful()){

                                    ApiResponse<AbortedReadingsResponse> apiResponse = response.body();

                                    System.out.println(apiResponse.data.ids.toArray().toString());
                                }

                                if(response.code()==404){
                                    setStatus(new WarningStatus("API non abilitata"));
                                }

                                else if (checkResponse(response)) {

                                    System.out.println(response.body().data);

                                    List<Integer> aborted_reading_id = response.body().data.ids;
                                    for(int id: aborted_reading_id){
                                        Lettura lettura = ReadingsDAO.getLetturaById(id);
                                        if(lettura!=null) {
                                            Log.i("TEST LETTURA", String.valueOf(lettura.lettura_id));
                                            ReadingsDAO.deleteReadingAnn(id);
                                        }
                                        else{
                                            Log.i("TEST LETTURA", "lettura id "+id+" not found");
                                        }
                                    }
                                    setStatus(new SuccessfulStatus("Nessun errore"));
                                }
                            }

                            @Override
                            @EverythingIsNonNull
                            public void onFailure(Call<ApiResponse<AbortedReadingsResponse>> call, Throwable t) {
                                LogService.geaLog(context,"TRASMISSIONE","GET ABORTED READING TASK FAILURE "+t.getMessage());
                                String message = t.getMessage();
                                if (t.getCause() != null) message = t.getCause().getMessage();
                                setStatus(new FailedStatus(message));
                            }
                        });
                    }
                }
                else{
                    // Reached when AppContext.Letturista is null: no request is sent and the token
                    // is not stored.
                    setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
                }
            }
            else{
                // pref_first_activation is false or absent, so nothing is requested.
                setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
            }
        }
        else{
            // No fcmToken is stored, so the task ends without touching the network or the
            // encrypted preferences.
            setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
        }
    }
}
