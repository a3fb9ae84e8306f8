package jp.ne.obbelor.googleplay_heaven;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import jp.ne.obbelor.amblib.AMBApplication;

public class WebViewOpenUrl {
    public static boolean open(String requestUrl) {
        boolean ret = true;
        String[] tmpUrl = requestUrl.split("#");
        Uri uri = Uri.parse(tmpUrl[0]);
        if (tmpUrl[0].indexOf("twitter") != -1) {
            
            PackageManager pm = AMBApplication.getCurrActivity().getPackageManager();
            Intent intentTwitter = pm.getLaunchIntentForPackage("com.twitter.android");
            if (intentTwitter != null){
                // ダイレクトタグを取得
                if (tmpUrl[0].indexOf("twitter://") != -1){
                    // requestUrlを採択
                    uri = Uri.parse(tmpUrl[0]);
                } else if ((tmpUrl.length > 1) && tmpUrl[1].indexOf("twitter://") != -1){
                    // ダイレクトタグがrequestUrlの[1]にあった場合
                    uri = Uri.parse(tmpUrl[1]);
                }
            } else {
                // ダイレクトタグがrequestUrlにある場合は何もしない
                if ((tmpUrl.length == 1) && (tmpUrl[0].indexOf("twitter://") != -1)){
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
