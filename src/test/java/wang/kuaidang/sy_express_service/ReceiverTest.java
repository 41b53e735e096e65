/*
 * Tests Receiver by calling onReceive directly with the application context. After each call it
 * checks that SyService was started, then inspects the broadcasts sent to SyAudioService's action.
 * A push intent becomes one audio broadcast, which carries the sound when it is non-empty and
 * otherwise carries the title as text with an empty source. A boot intent only starts the service.
 */
package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call asserts that SyService was the next started service. It returns every audio
     * broadcast sent so far, including those from earlier calls in the same test, which is why the
     * empty-or-missing case counts two.
     */
    private List<Intent> receive(Intent intent) {
        new Receiver().onReceive(app, intent);
        assertEquals(SyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> SyAudioService.ACTION.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void pushSoundBecomesAVoiceBroadcast() {
        List<Intent> audio = receive(new Intent("push").putExtra("sound", "ding.mp3").putExtra("title", "New order"));
        assertEquals(1, audio.size());
        assertEquals("ding.mp3", audio.get(0).getStringExtra("AudioSrc"));
        // The audio broadcast is limited to this app's package, so only this app's receivers get
        // it.
        assertEquals(app.getPackageName(), audio.get(0).getPackage());
    }

    @Test
    public void titleIsSpokenWhenTheSoundIsEmptyOrMissing() {
        receive(new Intent("push").putExtra("sound", "").putExtra("title", "New order"));
        List<Intent> audio = receive(new Intent("push").putExtra("title", "New order"));
        assertEquals(2, audio.size());
        for (Intent i : audio) {
            assertEquals("New order", i.getStringExtra("AudioText"));
            assertEquals("", i.getStringExtra("AudioSrc"));
        }
    }

    @Test
    public void bootOnlyStartsTheService() {
        assertTrue(receive(new Intent(Intent.ACTION_BOOT_COMPLETED)).isEmpty());
    }
}
