package wang.kuaidang.sy_express_service;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyServiceTest {

    @After
    public void tearDown() {
        Services.destroyAll();
    }

    @Test
    public void appStartStartsTheServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("userToken", "tok").commit();
        new SyHookProxy().onCreate(app);
        Services.settle();
        assertNotNull(Services.get(SyService.class));
        assertNotNull(Services.get(SyAudioService.class));
        assertNotNull(Services.get(SyPushService.class));
        assertNotNull(Services.get(SyLocationService.class));
    }
}
