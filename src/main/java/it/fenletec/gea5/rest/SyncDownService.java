/*
 * Retrofit declaration of the sync server's endpoints, each returning a Call whose body is wrapped
 * in ApiResponse. Services come from RestClient, so every path is relative to the configured base
 * URL and callbacks run on the main thread. Table downloads are GETs returning whole lists;
 * punti_presa and letture also have a count endpoint and paged reads with limit and offset, and
 * uploads POST lists of entities serialized with only their @Expose fields.
 */
package it.fenletec.gea5.rest;

import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.CategorieCatalogo;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Form;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Lavorazione;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.db.entities.PosizioneLetturista;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;
import it.fenletec.gea5.logger.LoggerVersionApp;
import it.fenletec.gea5.rest.entities.AbortedReadingsResponse;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.entities.RegisterCheckResponse;
import it.fenletec.gea5.rest.entities.RegisterResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Chiamate verso il server di sincronizzazione.
 */
public interface SyncDownService {

    // Download delle tabelle

    @GET("alert")
    Call<ApiResponse<List<Alert>>> getAlert();

    /**
     * Each table download returns the full list in ApiResponse.data; no paging parameters are
     * sent.
     */
    @GET("appalti")
    Call<ApiResponse<List<Appalto>>> getAppalti();

    @GET("carichi_terminali")
    Call<ApiResponse<List<CaricoTerminale>>> getCarichiTerminali();

    @GET("cataloghi")
    Call<ApiResponse<List<Catalogo>>> getCataloghi();

    @GET("categorie_cataloghi")
    Call<ApiResponse<List<CategorieCatalogo>>> getCategorieCataloghi();

    @GET("configurazioni")
    Call<ApiResponse<List<Configurazione>>> getConfigurazioni();

    @GET("configurazioni_censimento_prese")
    Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> getConfigurazioniCensimentoPrese();

    @GET("contatori")
    Call<ApiResponse<List<Contatore>>> getContatori();

    @GET("diagnostiche")
    Call<ApiResponse<List<Diagnostica>>> getDiagnostiche();

    @GET("enti")
    Call<ApiResponse<List<Ente>>> getEnti();

    @GET("fascette")
    Call<ApiResponse<List<Fascetta>>> getFascette();

    @GET("form")
    Call<ApiResponse<List<Form>>> getForm();

    @GET("lavorazioni")
    Call<ApiResponse<List<Lavorazione>>> getLavorazioni();

    @GET("letturisti")
    Call<ApiResponse<List<Letturista>>> getLetturisti();

    @GET("locazioni")
    Call<ApiResponse<List<Locazione>>> getLocazioni();

    @GET("magazzino")
    Call<ApiResponse<List<Magazzino>>> getMagazzino();

    @GET("magazzino_consumabili")
    Call<ApiResponse<List<MagazzinoConsumabili>>> getMagazzinoConsumabili();

    @GET("messaggi")
    Call<ApiResponse<List<Messaggio>>> getMessaggi();

    @GET("operazioni")
    Call<ApiResponse<List<ActivityOperation>>> getOperations();

    @GET("segnalazioni")
    Call<ApiResponse<List<Segnalazione>>> getSegnalazioni();

    @GET("sotto_segnalazioni")
    Call<ApiResponse<List<SottoSegnalazione>>> getSottoSegnalazioni();

    @GET("system")
    Call<ApiResponse<List<GeaSystem>>> getSystem();

    @GET("tipi_rilevazione")
    Call<ApiResponse<List<TipoRilevazione>>> getTipiRilevazione();

    // Punti presa

    @GET("punti_presa/count")
    Call<ApiResponse<Integer>> getPuntiPresaCount();

    /**
     * limit and offset go out as query parameters, for example limit=100 and offset=200 for the
     * third page of 100 rows.
     */
    @GET("punti_presa")
    Call<ApiResponse<List<PuntoPresa>>> getPuntiPresa(@Query("limit") int limit, @Query("offset") int offset);

    /**
     * The reply data is a list of strings, not the posted points.
     */
    @POST("punti_presa")
    Call<ApiResponse<List<String>>> uploadPuntiPresa(@Body List<PuntoPresa> puntiPresa);

    // Letture

    @GET("letture/count")
    Call<ApiResponse<Integer>> getLettureCount(@Query("refresh") boolean refresh);

    /**
     * refresh is sent as true or false on both this call and letture/count; passing the same value
     * keeps the count and the pages consistent.
     */
    @GET("letture")
    Call<ApiResponse<List<Lettura>>> getLetture(@Query("refresh") boolean refresh, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * The ids are posted as a JSON array of numbers; the reply data is a list of integers.
     */
    @POST("letture/acknowledge")
    Call<ApiResponse<List<Integer>>> lettureAcknowledgeSync(@Body List<Integer> ids);

    /**
     * Each reading travels with its Rilevazioni list, since that field is exposed;
     * RegisterResponse lists the registered ids and counts the rest.
     */
    @POST("register")
    Call<ApiResponse<RegisterResponse>> uploadLetture(@Body List<Lettura> letture);

    /**
     * Same body as uploadLetture; RegisterCheckResponse.errors names the ids to send again.
     */
    @POST("check_register")
    Call<ApiResponse<RegisterCheckResponse>> checkUploadLetture(@Body List<Lettura> letture);

    /**
     * Returns the aborted ids in AbortedReadingsResponse.
     */
    @GET("letture/aborted")
    Call<ApiResponse<AbortedReadingsResponse>> getAbortedReading();

    /**
     * Same reply type as getAbortedReading, fetched with a GET on letture/aborted/reset.
     */
    @GET("letture/aborted/reset")
    Call<ApiResponse<AbortedReadingsResponse>> getAbortedReadingReset();

    // Altri invii

    @POST("letture_extra")
    Call<ApiResponse<List<Integer>>> uploadLettureExtra(@Body List<LetturaExtra> lettureExtra);

    @POST("attivita")
    Call<ApiResponse<List<String>>> uploadAttivita(@Body List<Attivita> attivita);

    @POST("radio_dati")
    Call<ApiResponse<List<String>>> uploadRadioDati(@Body List<RadioDato> radioDati);

    /**
     * Unlike the other uploads, the reply data is typed as a list of the posted entity.
     */
    @POST("posizioni")
    Call<ApiResponse<List<PosizioneLetturista>>> uploadPosizioneLetturista(@Body List<PosizioneLetturista> posizioni);

    @POST("magazzino")
    Call<ApiResponse<List<Integer>>> uploadMagazzino(@Body List<Magazzino> magazzino);

    /**
     * id fills the path segment; Gson names body fields by Java field, so Messaggio.id goes out as
     * id and flag_inviato is left out.
     */
    @PUT("messaggi/{id}")
    Call<ApiResponse<Messaggio>> updateMessaggio(@Path("id") int id, @Body Messaggio messaggio);

    /**
     * Both letturista PUTs send every exposed Letturista field, keyed in the path by letturistaId.
     */
    @PUT("letturisti/{id}/numero_terminale")
    Call<ApiResponse<Letturista>> updateNumeroTerminale(@Path("id") int letturistaId, @Body Letturista letturista);

    @PUT("letturisti/{id}/fcm_token")
    Call<ApiResponse<Letturista>> updateFcmToken(@Path("id") int letturistaId, @Body Letturista letturista);

    /**
     * Raw ApiResponse: data has no type argument, so Gson reads it as generic maps, lists or
     * primitives.
     */
    @POST("log/version_app")
    Call<ApiResponse> sendActionAndVersionApp(@Body LoggerVersionApp loggerVersionApp);
}
