package nextapp.systempanel.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.File;

import nextapp.af.util.InfoTable;
import nextapp.af.util.LayoutUtil;
import nextapp.af.util.MD5;
import nextapp.af.util.StringUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.monitorservice.MonitorService;
import nextapp.systempanel.record.PersistentStore;

/**
 * Displays information about the application.
 *
 */
public class AboutActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        Resources res = getResources();
        // 10 sp converted to pixels for this display, used as the gap above the table.
        int sp10 = LayoutUtil.spToPx(this, 10);
        
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        InfoTable aboutTable = UIUtil.newListInfoTable(this);
        LinearLayout.LayoutParams linearParams = LayoutUtil.linear(true, false);
        linearParams.topMargin = sp10;
        aboutTable.setLayoutParams(linearParams);
        contentLayout.addView(aboutTable);
        
        aboutTable.addHeader(res.getString(R.string.about_install));
        
        Settings settings = new Settings(this);
        String edition;
        if (SystemPanel.isFullVersionEnabled(settings)) {
            edition = res.getString(R.string.edition_standard);
        } else {
            edition = res.getString(R.string.edition_lite);
        }
        aboutTable.addTextItem(res.getString(R.string.about_item_edition), edition);
        
        // Both version rows come from one lookup of this app's own package.
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            aboutTable.addTextItem(res.getString(R.string.about_item_version),
                    info.versionName);
            aboutTable.addTextItem(res.getString(R.string.about_item_version_id),
                    String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            aboutTable.addTextItem(res.getString(R.string.about_item_version_id),
                    res.getString(R.string.about_item_version_invalid));
        }

        // The package file path comes from sourceDir. If the lookup fails, the MD5 row is left out
        // with no placeholder.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            aboutTable.addTextItem(res.getString(R.string.about_item_md5),
                    MD5.generate(new File(packageInfo.applicationInfo.sourceDir)));
        } catch (PackageManager.NameNotFoundException e) {
        }

        aboutTable.addTextItem(null, "Copyright 2010-2011 Example Software, Inc.");

        if (SystemPanel.isFullVersionEnabled(settings)) {
            aboutTable.addHeader(res.getString(R.string.about_status));
            
            long dbSize = PersistentStore.getDatabaseSize(this);
            // A negative size is shown as the database not existing. Zero still counts as
            // existing.
            if (dbSize >= 0) {
                // Integer division turns bytes into whole kilobytes before formatting, so
                // 2,097,152 becomes 2048 and 1500 becomes 1.
                aboutTable.addTextItem(res.getString(R.string.about_item_database_size),
                        StringUtil.formatMemory(dbSize / 1024));
            } else {
                aboutTable.addTextItem(res.getString(R.string.about_item_database_size),
                        res.getString(R.string.about_item_database_noexist));
            }
            aboutTable.addTextItem(res.getString(R.string.about_monitoring_status),
                    res.getString(MonitorService.isActive() ? R.string.running : R.string.stopped));
        }
    }
}
