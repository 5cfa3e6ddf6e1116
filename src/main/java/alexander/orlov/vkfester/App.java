package alexander.orlov.vkfester;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * Initializes the VK SDK, which reads its app id and API version from resources and must be set up
 * from Application#onCreate before any request.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity can send a request.
        VKSdk.initialize(this);
    }
}
