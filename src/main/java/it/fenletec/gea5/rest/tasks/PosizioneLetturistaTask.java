/*
 * Uploads every locally stored position in one request and, once the server answers, deletes the
 * local rows that match the positions it returned, so only positions echoed back by the server
 * leave the device. doWork sets a started status, reads all rows, enqueues the call, and the
 * callbacks report success with the server message or failure with the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.PosizioneLetturista;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class PosizioneLetturistaTask extends BaseTask {
    public PosizioneLetturistaTask(Context context, String key, String name) {
        super(context, key, name, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        // All rows are sent at once, and an empty table still produces a request with an empty
        // list.
        List<PosizioneLetturista> positions = new Select().from(PosizioneLetturista.class).execute();
        Call<ApiResponse<List<PosizioneLetturista>>> call = RestClient.getService(context, SyncDownService.class).uploadPosizioneLetturista(positions);
        call.enqueue(new Callback<ApiResponse<List<PosizioneLetturista>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<PosizioneLetturista>>> call, Response<ApiResponse<List<PosizioneLetturista>>> response) {
                if (checkResponse(response)) {
                    // Remove the positions the server has acknowledged
                    for (PosizioneLetturista position : response.body().data) {
                        // Rows are matched by timestamp, not by id: both values are divided by
                        // 1000 and formatted by DATETIME at whole-second resolution, so a stored
                        // 1500 and a returned 1999 both become second 1 and the stored row is
                        // deleted.
                        new Delete().from(PosizioneLetturista.class).where("DATETIME(dataoraposizione/1000, 'unixepoch') = DATETIME(?/1000, 'unixepoch')", position.dataoraposizione.getTime()).execute();
                    }
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<PosizioneLetturista>>> call, Throwable t) {
                setStatus(new FailedStatus(t.getMessage()));
            }
        });
    }
}
