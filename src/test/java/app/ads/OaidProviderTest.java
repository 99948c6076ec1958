/*
 * Tests OaidProvider's lookup order (memory, then preferences, then a set value) and its limited
 * retry schedule, plus OaidHelper's wait for an identifier that arrives late. setUp routes the
 * single and main-thread schedulers to trampoline so that work runs inline. It routes the
 * computation scheduler to a TestScheduler, so delayed retries fire only when the test advances
 * clock. Fetch attempts are counted from the log line each attempt writes. tearDown clears the
 * fallback switch and the Rx hooks so later tests get the normal schedulers.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.tapsdk.tapad.ContextHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.support.OaidHelper;
import prefs.PreferenceModel;

@RunWith(RobolectricTestRunner.class)
public class OaidProviderTest {
    private final TestScheduler clock = new TestScheduler();
    private OaidProvider provider;
    private PreferenceModel prefs;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setSingleSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.appContext = app;
        // The store is initialised before getModel. The test reads and writes the "sp_oaid" key in
        // the "OaidModel" store to see what the provider persists.
        PreferenceModel.init(app);
        prefs = PreferenceModel.getModel("OaidModel");
        Constructor<OaidProvider> constructor = OaidProvider.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        provider = constructor.newInstance();
    }

    @After
    public void tearDown() {
        OaidProvider.setUseFallback(false);
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /**
     * Counts "TapAD" log entries with exactly this message, one per fetch attempt.
     */
    private long fetches() {
        return ShadowLog.getLogsForTag("TapAD").stream()
                .filter(item -> item.msg.equals("Get oaid by OaidExtentionHelper")).count();
    }

    @Test
    public void anAcceptedHelperCallIsWaitedForUntilItsIdArrives() throws Exception {
        MdidSdkHelper.laterOaid = "oaid-later";
        try {
            assertEquals("oaid-later", OaidHelper.getOaid(RuntimeEnvironment.getApplication(), false));
        } finally {
            // The static laterOaid and OaidHelper's private static oaid are both reset, so the
            // value fetched here does not carry into other tests.
            MdidSdkHelper.laterOaid = null;
            Field cached = OaidHelper.class.getDeclaredField("oaid");
            cached.setAccessible(true);
            cached.set(null, "");
        }
    }

    @Test
    public void memoryThenPreferenceThenSetValue() {
        prefs.putString("sp_oaid", "from-sp");
        assertEquals("from-sp", provider.getOaid());
        prefs.putString("sp_oaid", "changed");
        // The first read came from preferences and is now held in memory, so a later preference
        // change is not seen.
        assertEquals("from-sp", provider.getOaid());
        // An empty value is ignored. "set-1" replaces the memory value and is written to sp_oaid,
        // and no fetch runs because a value is present.
        provider.setOaid("");
        provider.setOaid("set-1");
        assertEquals("set-1", provider.getOaid());
        assertEquals("set-1", prefs.getString("sp_oaid"));
        assertEquals(0, fetches());
    }

    @Test
    public void aMissingOaidIsFetchedAtMostFiveTimesWithBackoff() {
        // With nothing stored, getOaid returns "" and starts one fetch at once.
        assertEquals("", provider.getOaid());
        assertEquals(1, fetches());
        provider.getOaid();
        // The next attempt is due 1000 ms later. At 999 ms the count is still 1, even with the
        // extra getOaid calls, and at 1000 ms it becomes 2.
        clock.advanceTimeBy(999, TimeUnit.MILLISECONDS);
        provider.getOaid();
        assertEquals(1, fetches());
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(2, fetches());
        // Five more calls, each followed by 10 seconds, bring the total to only 5. Nothing is
        // saved, because no attempt produced a value.
        for (int i = 0; i < 5; i++) {
            provider.getOaid();
            clock.advanceTimeBy(10, TimeUnit.SECONDS);
        }
        assertEquals(5, fetches());
        assertEquals("", prefs.getString("sp_oaid"));
    }

    @Test
    public void fallbackSchedulesNoFetch() {
        OaidProvider.setUseFallback(true);
        // With the fallback switched on, getOaid returns null and schedules no fetch, even after
        // 10 seconds pass.
        assertNull(provider.getOaid());
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        assertEquals(0, fetches());
    }
}
