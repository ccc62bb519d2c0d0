/*
 * Shows one bundled HTML help page full screen in a WebView. The caller passes a path relative to
 * the help asset folder in the TOPIC_LOCATION extra; the LOCATION constants are those paths.
 */
package nextapp.systempanel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HelpTopicActivity extends Activity {

    public static final String LOCATION_BATTERY_LIFE = "batterylife/index.html";

    public static final String LOCATION_DEVELOPER = "developer/index.html";

    public static final String LOCATION_FAQ = "faq/index.html";

    public static final String LOCATION_FIRMWARE = "firmware/index.html";

    public static final String LOCATION_INSTALLER = "installer/index.html";

    public static final String LOCATION_MONITORING = "monitoring/index.html";

    public static final String LOCATION_PRIVACY = "privacy/index.html";

    public static final String LOCATION_TASK_MANAGEMENT = "taskmanagement/index.html";

    public static final String TOPIC_LOCATION = "topicLocation";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String topicLocation = getIntent().getStringExtra(TOPIC_LOCATION);

        WebView webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl("file:///android_asset/help/" + topicLocation);
        setContentView(webView);
    }
}
