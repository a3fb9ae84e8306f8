/*
 * Opens a requested URL with an ACTION_VIEW intent from the current activity and returns false
 * when it started one, true only when it skipped. Text after the first "#" is ignored except for
 * twitter links.
 */
package jp.ne.obbelor.googleplay_heaven;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import jp.ne.obbelor.amblib.AMBApplication;

public class WebViewOpenUrl {
    public static boolean open(String requestUrl) {
        boolean ret = true;
        String[] urlParts = requestUrl.split("#");
        Uri uri = Uri.parse(urlParts[0]);
        if (urlParts[0].indexOf("twitter") != -1) {
            
            PackageManager pm = AMBApplication.getCurrActivity().getPackageManager();
            Intent intentTwitter = pm.getLaunchIntentForPackage("com.twitter.android");
            if (intentTwitter != null){
                // ダイレクトタグを取得
                if (urlParts[0].indexOf("twitter://") != -1){
                    // requestUrlを採択
                    uri = Uri.parse(urlParts[0]);
                } else if ((urlParts.length > 1) && urlParts[1].indexOf("twitter://") != -1){
                    // ダイレクトタグがrequestUrlの[1]にあった場合
                    uri = Uri.parse(urlParts[1]);
                }
            } else {
                // ダイレクトタグがrequestUrlにある場合は何もしない
                if ((urlParts.length == 1) && (urlParts[0].indexOf("twitter://") != -1)){
                    return ret;
                }
            }
            
            AMBApplication.getCurrActivity().startActivity(new Intent(
                    Intent.ACTION_VIEW, uri));

            ret = false;
        } else {
            AMBApplication.getCurrActivity().startActivity(new Intent(
                    Intent.ACTION_VIEW, uri));
            ret = false;
        }
        return ret;
    }
}
