/*
 * Shows an about dialog whose title carries the app name, plus the server identifier when it is
 * not the production one. Its text view shows the name, the version and a tappable link, all
 * rendered from HTML. A web view below first shows the license page for the current locale from
 * the app's assets. A click on the image button replaces that page with a table of device
 * information, and a long click opens the server selection dialog instead. All wiring happens in
 * onCreate, so none of the views exist until the dialog is first shown.
 */
package com.hp.myroom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hp.myroom.util.AppInfo;
import com.hp.myroom.util.Constants;
import com.hp.myroom.util.DeviceInfo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Locale;

public class AboutDialog extends Dialog {

    public AboutDialog(Context context, boolean cancelable,
                       DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public AboutDialog(Context context, int theme) {
        super(context, theme);

    }

    public AboutDialog(Context context) {
        super(context);
    }

    /**
     * Display the dialog box.
     */
    public static void display(Context ct){
        // onCreate runs when the dialog is first shown, so nothing in the dialog is built before
        // this call.
        AboutDialog dlg = new AboutDialog(ct);
        dlg.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.about);
        Context ctx = getContext();
        String appName = AppInfo.getAppName();
        String url = "http://www.product-site.example";
        String version = ServerIdentifier.getVersion();
        String title = ctx.getResources().getString(R.string.about) + " " +  appName;

        String serverId = ServerIdentifier.getCurrentIdentifier();

        // A server id such as X turns the title into "About App (X)"; the production id leaves the
        // title without a suffix.
        if(!serverId.equals(ServerIdentifier.SERVERID_PRO)){
            title+=String.format(" (%s)",serverId);
        }

        setTitle(title);

        String versionString = getContext().getString(R.string.version);

        // The same URL is used as both the anchor target and its text. The HTML becomes spans, and
        // the LinkMovementMethod set below makes the anchor respond to taps.
        String aboutMsg = String.format("<big><strong>%s</strong></big><br /><strong>%s: </strong>%s<br /><br /><a href='%s'>%s</a>",
                                            appName, versionString, version, url, url);

        TextView tvAbout = (TextView) findViewById(R.id.tvAbout);
        tvAbout.setText(Html.fromHtml(aboutMsg));
        tvAbout.setMovementMethod(LinkMovementMethod.getInstance());

        // Kept in a field because buildSystemInfo later loads the device table into this same
        // view.
        _webView = (WebView) findViewById(R.id.webEULA);

        // All this work is to load EULA file from asset folder according priority:
        // EULA-[LANG]-r[COUNTRY].htm, EULA-[LANG].htm, EULA.htm
        String fileName = resolveAssetFolderEULAFile();

        // The android_asset scheme makes the web view read the file from the packaged assets
        // rather than from storage.
        String filePath = String.format("file:///android_asset/%s", fileName);
        _webView.loadUrl(filePath);

        ImageButton imgButton = ((ImageButton)findViewById(R.id.imgHP));
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildSystemInfo();
            }
        });

        imgButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SelectServerDialog.display(v.getContext());
                // Consumed, so the click's system info does not replace the EULA as well.
                return true;
            }
        });
    }

    /**
     * Case-insensitive linear scan, so an asset named EULA-fr.htm still matches the lowercase name
     * built by the resolver. An empty listing always returns false.
     */
    private static boolean existsFile(String [] assetFiles, String fileName){
        boolean found = false;
        for(String assetFile : assetFiles){
            if(assetFile.equalsIgnoreCase(fileName)){
                found = true;
                break;
            }
        }
        return found;
    }

    private String resolveAssetFolderEULAFile(){
// All this work is to load EULA file from asset folder according priority:
// EULA-[LANG]-r[COUNTRY].htm, EULA-[LANG].htm, EULA.htm

        String locale = Locale.getDefault().getLanguage();

        // The dash is added only when a language is known, so an empty locale adds no stray
        // separator.
        if (!locale.isEmpty()) {
            locale = "-" + locale;
        }

        String country = Locale.getDefault().getCountry();

        if (!country.isEmpty()) {
            country = "-r" + country;
        }

        // Find which version of EULA file to be load:

        String[] assetFiles = new String[0];
        // If listing the assets throws, the empty array makes every lookup miss and the plain
        // eula.htm is chosen.
        try {
            assetFiles = getContext().getAssets().list("");
        } catch(Exception e) {
            ;
        }

        // Check that the locale being used has a corresponding asset file. If it doesn't, default
        // to the no-locale version.
        String fileName = String.format("eula%s%s.htm", locale, country);

        // For French in France the order is eula-fr-rFR.htm, then eula-fr.htm, then eula.htm. The
        // last one is returned without checking that it exists.
        if (!existsFile(assetFiles, fileName)) {
           fileName = String.format("eula%s.htm", locale);

           if (!existsFile(assetFiles, fileName)) {
                fileName = "eula.htm";
            }
        }

        return fileName;
    }

    private void addString(StringBuilder html, String key, String value){
        // Each entry becomes one table row, with the key in blue followed by a colon and the value
        // in the second cell.
        String msg = String.format("<tr><td style='color:blue'>%s:</td><td>%s</td></tr>",
                                key, value);
        html.append(msg);
    }

    private void buildSystemInfo() {
        StringBuilder html = new StringBuilder();
        html.append("<html><body><table>");

        // This is the same list App writes to the log when a new log file starts; here it is shown
        // in the web view that holds the license.
        ArrayList<AbstractMap.SimpleEntry<String,String>> sysInfo = DeviceInfo.buildSysInfo(getContext());
        for(AbstractMap.SimpleEntry<String,String> entry : sysInfo){
            addString(html, entry.getKey(), entry.getValue());
        }

        html.append("</table></body></html");

        // loadData replaces the license page, which stays hidden until the web view is loaded
        // again.
        _webView.loadData(html.toString(), "text/html", Constants.UTF8ENCODING);
    }

    private WebView _webView;
}
