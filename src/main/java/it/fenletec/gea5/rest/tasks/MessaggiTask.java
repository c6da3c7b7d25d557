/*
 * Downloads messages and saves or updates them locally, copying each message's flag_letto into
 * flag_inviato before saving. On a network failure it reports the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;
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

public class MessaggiTask extends BaseTask {

    public MessaggiTask(Context context, String name, String description){
        super(context, name, description, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        // The request is asynchronous: doWork returns after enqueueing, and the callbacks set the
        // final status.
        RestClient.getService(super.context, SyncDownService.class).getMessaggi().enqueue(new Callback<ApiResponse<List<Messaggio>>>() {

            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Messaggio>>> call, Response<ApiResponse<List<Messaggio>>> response) {
                // The flags are changed on the received objects before createOrUpdate, so the
                // stored rows carry the copied value.
                if(checkResponse(response)) {
                    // Imposto il flag_inviato con lo stesso di flag_letto
                    for(Messaggio msg : response.body().data) {
                        msg.flag_inviato = msg.flag_letto;
                    }
                    // Salvo o aggiorno i messaggi nel db
                    CommonsDAO.createOrUpdate(response.body().data);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
            }
            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Messaggio>>> call, Throwable t) {
                // Only the throwable's own message is reported, with no fallback to its cause.
                setStatus(new FailedStatus(t.getMessage()));
            }
        });

    }

}
