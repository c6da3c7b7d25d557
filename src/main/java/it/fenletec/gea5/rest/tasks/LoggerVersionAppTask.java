/*
 * Sends the action type, a fixed app-version string and the terminal identifier to the server as a
 * LoggerVersionApp, then only logs the outcome. No method in this class calls setStatus, unlike
 * the other tasks here, so its result shows only in the log.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.logger.LoggerVersionApp;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoggerVersionAppTask extends BaseTask {

    /**
     * Sent as its toString() text.
     */
    private ActionType actionType;
    /**
     * Passed through unchanged as the terminal field of the request body.
     */
    private String terminale;

    public LoggerVersionAppTask(Context context, String name, String description, ActionType actionType, String terminale) {
        super(context, name, description, TaskType.UPLOAD);
        this.actionType = actionType;
        this.terminale = terminale;
    }

    @Override
    public void doWork() {

        // Invio i dati al server
        RestClient.getService(context, SyncDownService.class)
                .sendActionAndVersionApp(new LoggerVersionApp(actionType.toString(), "332 - beta 5", terminale))
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Checks only the HTTP outcome with isSuccessful, not checkResponse, so
                        // the body is never examined.
                        if(response.isSuccessful()) Log.i(getTag(), "LoggerVersionAppTask OK");
                        else Log.w(getTag(), "LoggerVersionAppTask NO SUCCESSFUL, " + response.message());
                    }
                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // A network failure is logged at error level and not retried.
                        Log.e(getTag(), "LoggerVersionAppTask ERROR, " + t.getMessage());
                    }
                });

    }

}
