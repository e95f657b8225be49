/*
 * Builds requests with RequestBuilder and checks the Intent each request starts on the Robolectric
 * application. Map requests carry a Base64Encoder map as the Intent data, with query params laid
 * over the url map and extra params merged into the JSON in "f". Engine requests go to an
 * installed activity that handles RouterFactory.ACTION_ROUTE, with url and headers as extras. When
 * no such activity exists they fall back to an ACTION_VIEW intent.
 */
package com.nearme.instant.router.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.nearme.instant.router.callback.Callback;
import com.nearme.instant.router.util.Base64Encoder;

import engine.instant.router.core.impl.factory.RouterFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array lets the callback lambda keep the last response for the assertions.
     */
    private final Callback.Response[] got = new Callback.Response[1];
    private final Callback callback = r -> got[0] = r;

    private Intent started() {
        // Each call takes the next started activity off the shadow's queue, so it is read once per
        // request.
        return shadowOf(app).getNextStartedActivity();
    }

    private Map<String, String> sentMap() {
        return Base64Encoder.decode(started().getDataString());
    }

    @Test
    public void mapRequestSendsUrlMapWithQueryParamsOverIt() throws Exception {
        Map<String, Object> link = new HashMap<>();
        link.put("scheme", "hap");
        link.put("host", "game");
        link.put("id", "7");
        link.put("page", "a");
        // The url is itself an encoded map, and addQueryParam("page", "b") overrides its page "a".
        new RequestBuilder().setUrl(Base64Encoder.encode(link)).addQueryParam("page", "b")
                .addQueryParam("f", "{\"a\":1}").addExtraParam("k", "v")
                .setCallback(callback).buildMap().request(app);
        Map<String, String> sent = sentMap();
        assertEquals("hap", sent.get("scheme"));
        assertEquals("game", sent.get("host"));
        assertEquals("7", sent.get("id"));
        assertEquals("b", sent.get("page"));
        // The extra param is merged into the JSON held in f, so k appears beside a.
        JSONObject f = new JSONObject(sent.get("f"));
        assertEquals(1, f.getInt("a"));
        assertEquals("v", f.getString("k"));
        assertEquals(0, got[0].getCode());
    }

    @Test
    public void mapPreloadDefaultsSchemeAndHost() {
        // With no url set, the sent map gets the default scheme "oaps" and host "instant", and
        // preload marks the intent with a true "preload" extra.
        new RequestBuilder().addQueryParam("id", "7").buildMap().preload(app);
        Intent intent = started();
        assertTrue(intent.getBooleanExtra("preload", false));
        Map<String, String> sent = Base64Encoder.decode(intent.getDataString());
        assertEquals("oaps", sent.get("scheme"));
        assertEquals("instant", sent.get("host"));
        assertEquals("7", sent.get("id"));
    }

    @Test
    public void invalidJsonFIsSentUnchanged() {
        new RequestBuilder().addQueryParam("f", "{bad").addExtraParam("k", "v").buildMap().request(app);
        // When f is not valid JSON, k is not merged in and f is sent exactly as given.
        assertEquals("{bad", sentMap().get("f"));
    }

    @Test
    public void engineRequestGoesThroughInstalledRouter() {
        ComponentName engine = new ComponentName("org.example.engine", "org.example.engine.Entry");
        // Registering an activity whose filter has the route action makes it the target of the
        // engine request.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(engine);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(engine,
                new IntentFilter(RouterFactory.ACTION_ROUTE));
        new RequestBuilder().setUrl("hap://app/org.example.game").addHeader("h", "1")
                .setCallback(callback).buildEngine().request(app);
        Intent intent = started();
        assertEquals(engine, intent.getComponent());
        assertEquals("hap://app/org.example.game", intent.getStringExtra("url"));
        assertEquals("1", ((Map<?, ?>) intent.getSerializableExtra("headers")).get("h"));
        assertEquals(0, got[0].getCode());
        assertEquals("success", got[0].getMsg());
    }

    @Test
    public void enginePreloadFallsBackToNavigatorWithoutRouter() {
        // No router is registered here, so preload views the url directly with the preload extra,
        // and the callback still gets code 0.
        new RequestBuilder().setUrl("hap://app/org.example.game").setCallback(callback)
                .buildEngine().preload(app);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("hap://app/org.example.game", intent.getDataString());
        assertTrue(intent.getBooleanExtra("preload", false));
        assertEquals(0, got[0].getCode());
    }
}
