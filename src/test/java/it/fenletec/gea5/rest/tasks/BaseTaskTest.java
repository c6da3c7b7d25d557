/*
 * Tests BaseTask.checkResponse with Retrofit responses built in memory, with no server involved. A
 * success returns true, and a 401 leaves an UnauthenticatedStatus. Other errors leave a
 * FailedStatus whose message is the JSON "message" field, or else the raw body. With an empty body
 * the message equals the one Retrofit's Response.error gives its raw response.
 */
package it.fenletec.gea5.rest.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.UnauthenticatedStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {

    /**
     * An anonymous BaseTask of type DOWNLOAD with an empty doWork; only checkResponse and
     * getStatus are used.
     */
    private static BaseTask task() {
        return new BaseTask(RuntimeEnvironment.getApplication(), "t", null, BaseTask.TaskType.DOWNLOAD) {
            @Override
            public void doWork() {
            }
        };
    }

    /**
     * Asserts that the response is rejected and returns the FailedStatus message; the cast fails
     * if another status was set.
     */
    private static String failure(int code, String body) {
        BaseTask task = task();
        assertFalse(task.checkResponse(Response.error(code, ResponseBody.create(MediaType.get("text/plain"), body))));
        return ((FailedStatus) task.getStatus()).getErrorMessage();
    }

    @Test
    public void checkResponse_unauthenticatedJsonMessageOrRawBody() {
        BaseTask task = task();
        assertTrue(task.checkResponse(Response.success("ok")));
        // A 401 gives UnauthenticatedStatus even when the body carries a JSON message, and here
        // the body has no media type.
        assertFalse(task.checkResponse(Response.error(401, ResponseBody.create(null, "{\"message\":\"x\"}"))));
        assertTrue(task.getStatus() instanceof UnauthenticatedStatus);

        assertEquals("Lettura sconosciuta", failure(400, "{\"message\":\"Lettura sconosciuta\",\"data\":null}"));
        assertEquals("Errore interno del server", failure(500, "Errore interno del server"));
        assertEquals("Response.error()", failure(502, ""));
    }
}
