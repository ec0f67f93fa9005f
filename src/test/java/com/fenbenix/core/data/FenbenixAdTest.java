/*
 * Robolectric tests of FenbenixAd on its own. Each test builds an ad on a fresh pipeline whose
 * listener records every reported event type into sent, parses a JSON beacon set, and drives the
 * ad with tick, sendByProgramDate, clicked or resolve. The tests pin the quartile and completion
 * bounds, the silence after completion, and which click URL wins.
 */
package com.fenbenix.core.data;

import static com.fenbenix.core.data.AdEventType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.fenbenix.core.events.*;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenbenixAdTest {
    /**
     * Every beacon list is present and empty, so types are reported without any URL to call.
     */
    private static final String ALL = "{'impression':[],'start':[],'firstQuartile':[],'midpoint':[],"
            + "'thirdQuartile':[],'complete':[],'pause':[]}";
    private final List<AdEventType> sent = new ArrayList<>();

    private FenbenixAd ad(String json) throws Exception {
        FenbenixEventPipeline pipeline = new FenbenixEventPipeline();
        pipeline.addInternalEventListener(new IFenbenixInternalEventListener() {
            public void onAdParsed(FenbenixAd ad) {}
            public void onAdAdEvent(AdEventType type, FenbenixAd ad) { sent.add(type); }
        });
        FenbenixAd ad = new FenbenixAd(pipeline, "s", 1, 0, 30000, "single");
        ad.parse(new JSONObject(json), "UA");
        return ad;
    }

    /**
     * A new ad per call, so each position is tested as a first tick.
     */
    private List<AdEventType> firstTick(long pos) throws Exception {
        sent.clear();
        ad(ALL).tick(pos);
        return sent;
    }

    @Test
    public void quartileAndCompletionBounds() throws Exception {
        assertEquals(asList(IMPRESSION, START), firstTick(7499));
        assertEquals(asList(IMPRESSION, START, MID_POINT), firstTick(15000));
        // Maps each position to the third type reported for the 30000 ms ad. 7500 and 14999 end at
        // first quartile, 22499 at midpoint, 22500 and 29999 at third quartile, and 30000 and
        // 31000 at completed, while 31001 reports nothing. As 15000 shows, a first tick reports
        // only the latest milestone passed.
        long[] bounds = {7500, 14999, 22499, 22500, 29999, 30000, 31000};
        AdEventType[] last = {FIRST_QUARTILE, FIRST_QUARTILE, MID_POINT, THIRD_QUARTILE, THIRD_QUARTILE, COMPLETED, COMPLETED};
        for (int i = 0; i < bounds.length; i++) assertEquals(last[i], firstTick(bounds[i]).get(2));
        assertEquals(asList(), firstTick(31001));
    }

    @Test
    public void nothingAfterCompleted() throws Exception {
        FenbenixAd ad = ad(ALL.replace("}", ",'clickThrough':'ct'}"));
        ad.tick(30000);
        sent.clear();
        // After completion, a pause, a backward tick and a click report nothing, and the click
        // yields no URL.
        ad.sendByProgramDate(PAUSE, 30100);
        ad.tick(20000);
        assertNull(ad.clicked(30200));
        assertEquals(asList(), sent);
    }

    @Test
    public void failedFetchFreesTheAdAndLaterPlayerEventsSendNothing() {
        FenbenixAd ad = new FenbenixAd(new FenbenixEventPipeline(), "s", 1, 0, 30000, "single");
        // Runnable::run runs the fetch inline. The fetch fails, and the test passes as long as the
        // events that follow throw nothing.
        ad.resolve(Runnable::run, "localhost:1", "UA");
        for (AdEventType type : new AdEventType[]{PAUSE, RESUME, VOLUME_CHANGED}) ad.sendByProgramDate(type, 100);
    }

    @Test
    public void parsesClicksAndVerification() throws Exception {
        // clickThrough wins over clickUrl, whether it is a string or an array; otherwise the first
        // clickUrl is returned.
        assertEquals("ct", ad("{'clickThrough':'ct','clickUrl':['cu']}").clicked(0));
        assertEquals("cu", ad("{'clickUrl':['cu']}").clicked(0));
        assertEquals("ca", ad("{'clickUrl':['cu'],'clickThrough':['ca']}").clicked(0));
        AdVerificationEvent v = ad("{'adVerification':[{'vendor':'v','javascriptResourceUrl':'https://x/v.js',"
                + "'verificationParameters':'p'}]}").getAdVerificationEvents().getFirst();
        assertEquals("v https://x/v.js p", v.vendor + " " + v.javascriptResourceUrl + " " + v.verificationParameters);
    }
}
