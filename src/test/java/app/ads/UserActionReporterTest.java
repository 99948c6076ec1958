/*
 * Sends three UserAction entries, one of them null, through UserActionReporter to the ad server.
 * It checks both the parsed reply and the last request body the server recorded. The null is
 * dropped: the server accepts 2 actions, and the action of type 2 sits at index 1 of user_action,
 * so no gap is left. The config's media id and channel land under media.media_id and
 * media.app.channel.
 */
package app.ads;

import static org.junit.Assert.assertEquals;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.model.entities.UserActionResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import adserver.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class UserActionReporterTest {

    @Test
    public void reportsTheNonNullActionsAndReturnsTheParsedResult() throws Exception {
        ContextHolder.appContext = RuntimeEnvironment.getApplication();
        AdServerStandIn server = ServerTestSupport.server();
        TapAdConfig config = new TapAdConfig.Builder().withMediaId(1000).withGameChannel("channel-a").build();
        UserAction[] actions = {new UserAction(1, 1700000000000L, 30, 1), null, new UserAction(2, 1700000001000L, 0, 0)};

        // blockingFirst waits on the returned observable for its first emission and casts it to
        // the result entity.
        UserActionResult result = (UserActionResult) new UserActionReporter().reportUserActions(actions, config).blockingFirst();

        assertEquals(2, result.accepted);
        // The last request on the path is used because the server is shared and other tests may
        // have posted there too.
        List<AdServerStandIn.Recorded> sent = server.requests("/user_activities/report");
        JSONObject body = new JSONObject(sent.get(sent.size() - 1).bodyText());
        assertEquals(1000, body.getJSONObject("media").getLong("media_id"));
        assertEquals("channel-a", body.getJSONObject("media").getJSONObject("app").getString("channel"));
        assertEquals(2, body.getJSONArray("user_action").getJSONObject(1).getInt("action_type"));
    }
}
