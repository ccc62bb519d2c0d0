package nextapp.systempanel.ui;

import android.os.Bundle;

/**
 * Sends the user to the store page of the full version, then closes.
 */
public class UpgradeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIAction.openMarketPackage(this, "nextapp.sp");
        finish();
    }
}
