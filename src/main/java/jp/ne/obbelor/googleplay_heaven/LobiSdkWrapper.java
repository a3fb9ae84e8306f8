package jp.ne.obbelor.googleplay_heaven;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import jp.ne.obbelor.amblib.AMBApplication;

public class LobiSdkWrapper {
    
    public static void openOfficialCommunity() {
        String nakamapPackageName = "com.kayac.nakamap";
        PackageManager pm = AMBApplication.getCurrActivity().getPackageManager();
        Intent intentLobi = pm.getLaunchIntentForPackage(nakamapPackageName);
        String lobiOfficialCommunityUrl = "https://web.lobi.co/game/loveheaven?backScheme=ambition-heaven-app://";
        String lobiPublicCommunityUrl = "lobi://public_groups_tree?category=171107&backScheme=ambition-heaven-app://";
        // getLaunchIntentForPackage returns null when the package is not installed, which selects
        // the web link.
        if (intentLobi == null){
            lobiOfficialCommunityUrl = "https://web.lobi.co/game/loveheaven?backScheme=ambition-heaven-app://";
        } else {
            lobiOfficialCommunityUrl = lobiPublicCommunityUrl;
        }
        AMBApplication.getCurrActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lobiOfficialCommunityUrl)));
    }
}
