/*
 * Runs SDK requests under Robolectric against StubBackend and reads each Volley answer from the
 * fields the listeners fill. The single test goes in a fixed order: a refused login, an accepted
 * login, the company list fetched with that login's access token, then a push-token update. The
 * update must come after the accepted login because it takes no token of its own.
 */
package com.lantara.android.sdk;

import android.app.Application;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.android.sdk.volley.VolleyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's requests through Volley to the stand-in backend and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestHelperTest {

    /**
     * Written by the listeners on the main looper; send clears both before each request so an
     * earlier answer is never read as the new one.
     */
    private Object mResult;
    private VolleyError mError;

    @Test
    public void errorBodyListAndRememberedToken() throws Exception {
        StubBackend.start();
        StubBackend.reset();
        Application app = RuntimeEnvironment.getApplication();
        RequestHelper.initialize(app, "driver-template-dev-key", true);
        RequestHelper helper = RequestHelper.getInstance(app);

        // A refused login: the error body reaches ErrorUtils.
        send(helper.BuildEmailLoginRequest("driver@example.com", "wrong", null, this.<Session>listener(), errorListener()));
        // The refused login leaves mResult null, so only mError is set here.
        LantaraError error = ErrorUtils.getLantaraError(mError);
        assertEquals(400, error.getStatus());
        assertEquals("Wrong email or password", error.getError());

        // send returns null on an error or timeout, so a failed login here would surface as a
        // NullPointerException at getAccessToken.
        Session session = (Session) send(helper.BuildEmailLoginRequest("driver@example.com", "drive-safe-1", null,
                this.<Session>listener(), errorListener()));
        List<Company> companies = (List<Company>) send(helper.BuildGetCompaniesRequest(session.getAccessToken(),
                this.<List<Company>>listener(), errorListener()));
        assertEquals("Canal Cabs", companies.get(0).getName());
        assertNotNull(session.getExpiresAt());

        // The push-token update has no token argument: it sends the one the login answered.
        assertNotNull(send(helper.BuildUpdateSessionRequest("push-token", this.<Session>listener(), errorListener())));
        // A non-null result with no error confirms the update succeeded on the remembered token.
        assertNull(mError);
    }

    /** Queues the request and idles the main looper until an answer is delivered. */
    private Object send(Request<?> request) throws InterruptedException {
        mResult = null;
        mError = null;
        VolleyHelper.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(request);
        // Volley delivers answers through the main looper, which Robolectric runs only when idled;
        // at most 1000 rounds of 10 ms, about 10 seconds, before send gives up and returns null.
        for (int i = 0; i < 1000 && mResult == null && mError == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mResult;
    }

    /**
     * Generic so one factory serves both Session and List<Company>; callers pick the type with an
     * explicit witness.
     */
    private <T> Response.Listener<T> listener() {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                mResult = response;
            }
        };
    }

    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mError = error;
            }
        };
    }
}
