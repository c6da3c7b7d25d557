/*
 * Common base for the sync tasks: a task carries a tag, a label and a TaskType, and a subclass's
 * doWork reports progress only through setStatus. setStatus records the latest status and, when a
 * listener is set, delivers it on the UI thread of the BaseActivity passed as context.
 * checkResponse lets Retrofit callbacks handle any non-2xx reply the same way, turning it into a
 * status before the subclass acts.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.UnauthenticatedStatus;

import java.io.IOException;

import retrofit2.Response;

public abstract class BaseTask {
    private String tag;
    private String label;
    private TaskType type;
    /**
     * Null until the first setStatus call; the subclasses set StartedStatus first.
     */
    private Status status;
    private StatusChangedListener statusChangedListener;
    /**
     * Must be a BaseActivity whenever a listener is set, because setStatus casts it to post the
     * callback.
     */
    protected Context context;

    public enum TaskType {
        DOWNLOAD, UPLOAD, DELETE
    }

    public String getTag() {
        return tag;
    }

    public String getLabel() {
        return label;
    }

    public TaskType getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatusChangedListener(StatusChangedListener statusChangedListener) {
        this.statusChangedListener = statusChangedListener;
    }

    protected void setStatus(Status status) {
        // The field is updated at once on the calling thread, while the listener runs later on the
        // UI thread with the status passed here, so a quick second call cannot change what the
        // first notification reports.
        this.status = status;
        if (statusChangedListener != null)
            ((BaseActivity)context).runOnUiThread(() -> statusChangedListener.onStatusChanged(this, status));
    }

    public BaseTask(Context context, String tag, String label, TaskType type) {
        this.context = context;
        this.tag = tag;
        this.label = label;
        this.type = type;
    }

    /**
     * Logs true or false for whether the current thread is the main one, using
     * Looper.isCurrentThread on API 23 and later and a thread comparison before that.
     */
    public void logIfMainThread(String TAG){
        Log.d("TRASMISSIONE",
                TAG + " MAIN THREAD " +
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                Looper.getMainLooper().isCurrentThread() :
                                Thread.currentThread() == Looper.getMainLooper().getThread())
        );
    }

    /**
     * Returns true only for 2xx responses. Otherwise it sets the status itself and returns false,
     * so callers act only on true. 401 gives UnauthenticatedStatus. Other errors use the JSON
     * message first, then the raw body text, then the HTTP reason phrase (an empty body too).
     */
    protected boolean checkResponse(Response response) {
        if (response.isSuccessful())
            return true;
        else {
            if (response.code() == 401) {
                setStatus(new UnauthenticatedStatus());
            }
            else {
                // The body can be read only once, so the raw text is kept for the fallback.
                String errorBody = null;
                try {
                    errorBody = response.errorBody().string();
                    ApiResponse responseBody = RestClient.GSON.fromJson(errorBody, ApiResponse.class);
                    setStatus(new FailedStatus(responseBody != null ? responseBody.message : response.message()));
                } catch (JsonSyntaxException exception) {
                    setStatus(new FailedStatus(errorBody));
                } catch (IOException exception) {
                    setStatus(new FailedStatus(response.message()));
                }
            }
        }

        return false;
    }

    /**
     * Runs the task; the subclasses set StartedStatus first and end with a success, warning or
     * failure status, often from an asynchronous callback.
     */
    public abstract void doWork();

    public interface StatusChangedListener{
        void onStatusChanged(BaseTask task, Status status);
    }
}
