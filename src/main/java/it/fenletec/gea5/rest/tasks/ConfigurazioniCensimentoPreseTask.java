/*
 * Downloads ConfigurazioneCensimentoPrese records and upserts them one by one, matching each to a
 * stored row by configurazione_id. Unlike the clear-and-replace tasks, stored configurations
 * absent from the reply are kept.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Select;

import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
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

public class ConfigurazioniCensimentoPreseTask extends BaseTask {

    public ConfigurazioniCensimentoPreseTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());
        SyncDownService downService = RestClient.getService(context, SyncDownService.class);
        downService.getConfigurazioniCensimentoPrese().enqueue(new Callback<ApiResponse<List<ConfigurazioneCensimentoPrese>>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> call, Response<ApiResponse<List<ConfigurazioneCensimentoPrese>>> response) {
                    if (checkResponse(response)) {
                        // Each item costs one select and one save; for example, 20 configurations
                        // mean 20 lookups and 20 writes.
                        for (ConfigurazioneCensimentoPrese elm : response.body().data) {
                            // executeSingle returns the first matching row or null, so at most one
                            // stored row per configurazione_id is reused.
                            ConfigurazioneCensimentoPrese entityExists = new Select().from(ConfigurazioneCensimentoPrese.class)
                                    .where("configurazione_id = ?", elm.configurazione_id)
                                    .executeSingle();
                            // Copying the stored row's id into mId makes ActiveAndroid's save
                            // update that row instead of inserting a second one with the same
                            // configurazione_id.
                            if (entityExists != null) {
                                // update existing entity
                                JavaHelper.set(elm, "mId", entityExists.getId());
                            }

                            // Items without a match keep a null mId and are inserted as new rows.
                            elm.save();
                        }

                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> call, Throwable t) {
                    // A failed call writes nothing and reports the throwable's message.
                    setStatus(new FailedStatus(t.getMessage()));
                }
            });
    }
}
