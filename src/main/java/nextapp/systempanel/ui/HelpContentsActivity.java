/*
 * Help index screen: it inflates the help_contents layout and appends one tappable panel per topic
 * into its content_layout container, in the order of the calls in onCreate. Most panels open
 * HelpTopicActivity with an asset path passed in the TOPIC_LOCATION extra; the welcome entry
 * instead shows WelcomeMessage directly. Both createTopicButton overloads end in the
 * listener-based one, which builds the panel.
 */
package nextapp.systempanel.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.af.util.LayoutUtil;
import nextapp.systempanel.R;

public class HelpContentsActivity extends Activity {

    private LinearLayout topicContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_contents);

        // Must be looked up before any createTopicButton call, since each call adds its panel to
        // this container.
        topicContainer = (LinearLayout) findViewById(R.id.content_layout);

        createTopicButton(R.string.help_option_welcome_message,
                R.string.help_option_welcome_message_desc,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        WelcomeMessage.show(HelpContentsActivity.this);
                    }
                });

        createTopicButton(R.string.help_option_task_management,
                R.string.help_option_task_management_desc,
                HelpTopicActivity.LOCATION_TASK_MANAGEMENT);

        createTopicButton(R.string.help_option_monitoring,
                R.string.help_option_monitoring_desc,
                HelpTopicActivity.LOCATION_MONITORING);

        createTopicButton(R.string.help_option_battery_life,
                R.string.help_option_battery_life_desc,
                HelpTopicActivity.LOCATION_BATTERY_LIFE);

        createTopicButton(R.string.help_option_installer,
                R.string.help_option_installer_desc,
                HelpTopicActivity.LOCATION_INSTALLER);

        createTopicButton(R.string.help_option_firmware,
                R.string.help_option_firmware_desc,
                HelpTopicActivity.LOCATION_FIRMWARE);
        
        createTopicButton(R.string.help_option_faq,
                R.string.help_option_faq_desc,
                HelpTopicActivity.LOCATION_FAQ);

        createTopicButton(R.string.help_option_developer,
                R.string.help_option_developer_desc,
                HelpTopicActivity.LOCATION_DEVELOPER);

        createTopicButton(R.string.help_option_privacy,
                R.string.help_option_privacy_desc,
                HelpTopicActivity.LOCATION_PRIVACY);
    }

    /**
     * Wraps the help asset path in a listener that launches HelpTopicActivity, then defers to the
     * listener overload to build the panel.
     */
    private void createTopicButton(int label, int description, final String location) {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The location string is the only data the topic screen receives; it names the
                // page to load.
                Intent helpTopicActivity = new Intent(getBaseContext(), HelpTopicActivity.class);
                helpTopicActivity.putExtra(HelpTopicActivity.TOPIC_LOCATION, location);
                startActivity(helpTopicActivity);
            }
        };
        
        createTopicButton(label, description, listener);
    }

    /**
     * Builds a panel with a bold 20sp label over the plain description; the listener is set on the
     * whole panel, so a tap on either text opens the topic.
     */
    private void createTopicButton(int label, int description, View.OnClickListener listener) {
        int sp10 = LayoutUtil.spToPx(this, 10);

        LinearLayout topicLayout = new LinearLayout(this);
        topicLayout.setLayoutParams(LayoutUtil.linear(true, false));
        topicLayout.setOrientation(LinearLayout.VERTICAL);
        topicLayout.setBackgroundResource(R.drawable.panel_background);
        topicLayout.setOnClickListener(listener);
        // Padding is derived from 10sp converted to pixels, so spacing scales with the user's text
        // size; the top padding is a third of it.
        topicLayout.setPadding(sp10, sp10 / 3, sp10, sp10);

        TextView labelText = new TextView(this);
        labelText.setText(label);
        labelText.setTypeface(null, Typeface.BOLD);
        labelText.setTextColor(0xffffffff);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        labelText.setLayoutParams(LayoutUtil.linear(true, false, 1));
        topicLayout.addView(labelText);

        TextView descriptionText = new TextView(this);
        descriptionText.setText(description);
        topicLayout.addView(descriptionText);
        topicContainer.addView(topicLayout);
    }
}
