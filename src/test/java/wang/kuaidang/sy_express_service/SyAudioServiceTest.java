/*
 * Tests SyAudioService's playback queue against Robolectric's MediaPlayer shadow. Each broadcast
 * to the service's action queues an asset name or a text, and the media-info provider records
 * every source a player is given. Every source lasts 500 ms; the text slow adds a 1500 ms
 * preparation delay, and broken schedules an error 100 ms in. idleFor advances looper time to
 * finish an item, while real sleeps followed by a settle show that nothing new starts in the
 * meantime.
 */
package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SyAudioServiceTest {
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Asset descriptors are rendered by their offset, so two DataSources for the same asset
        // compare equal, which the comparisons with asset() depend on.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // MediaInfo(500, delay): every item lasts 500 ms, and only the slow text waits 1500 ms
            // to prepare.
            MediaInfo info = new MediaInfo(500, source.equals(textSource("slow")) ? 1500 : 0);
            if (source.equals(textSource("broken"))) {
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        app.startService(new Intent(app, SyAudioService.class));
        Services.settle();
    }

    @After
    public void tearDown() {
        Services.destroyAll();
    }

    private void speak(String src, String text) {
        app.sendBroadcast(new Intent(SyAudioService.ACTION).putExtra("AudioSrc", src).putExtra("AudioText", text));
    }

    private DataSource asset(String name) throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("audio/" + name);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private static DataSource textSource(String encoded) {
        // The URL expected for a spoken text; encoded must already be percent-encoded, as in
        // textPlaysTheSpokenTextUrl.
        return DataSource.toDataSource("http://127.0.0.1:7282/api/baidu_aip_speech/text_to_audio?text=" + encoded);
    }

    private void awaitPlayed(int count) throws Exception {
        // played counts every source handed to a player, including ones that later fail.
        Services.waitUntil(count + " played", () -> played.size() == count);
    }

    @Test
    public void assetsPlayInOrderOneAtATime() throws Exception {
        speak("accout_error.mp3", "");
        awaitPlayed(1);
        assertEquals(asset("accout_error.mp3"), played.get(0));
        Services.waitUntil("playing", () -> players.get(0).isPlaying());
        // An empty source with empty text is expected to play new_order.mp3, as the last assertion
        // shows.
        speak("", "");
        // Real time passes but the looper is not advanced, so the first 500 ms item has not
        // completed and the second must not start yet.
        Thread.sleep(1500);
        Services.settle();
        assertEquals(1, played.size());
        // Advancing 500 ms of looper time completes the first item, and only then does the queued
        // one play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitPlayed(2);
        assertEquals(asset("new_order.mp3"), played.get(1));
    }

    @Test
    public void textPlaysTheSpokenTextUrl() throws Exception {
        speak(null, "新订单");
        awaitPlayed(1);
        assertEquals(textSource("%E6%96%B0%E8%AE%A2%E5%8D%95"), played.get(0));
    }

    @Test
    public void aSlowTextIsNotCutOffByTheNextItem() throws Exception {
        speak("", "slow");
        speak("new_order.mp3", "");
        awaitPlayed(1);
        Thread.sleep(1500);
        Services.settle();
        assertEquals(1, played.size());
        // 1500 ms covers only the preparation delay, so the slow text is now playing and the next
        // item must still wait out its 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(players.get(0).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitPlayed(2);
        assertEquals(asset("new_order.mp3"), played.get(1));
    }

    @Test
    public void aFailedItemIsDroppedAndTheNextPlays() throws Exception {
        // The first item never reaches the media-info provider, so played[0] is the broken text,
        // on players[1]. Its error at 100 ms drops it, and the asset after it plays.
        speak("missing.mp3", "");
        speak("", "broken");
        speak("new_order.mp3", "");
        awaitPlayed(1);
        Services.waitUntil("playing", () -> players.get(1).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        awaitPlayed(2);
        assertEquals(asset("new_order.mp3"), played.get(1));
    }
}
