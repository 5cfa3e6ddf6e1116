package alexander.orlov.vkfester;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher screen: the Store search box above the Feed list, both placed by activity_main.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tests find the Feed fragment and the search box by their ids in this layout.
        setContentView(R.layout.activity_main);
    }
}
