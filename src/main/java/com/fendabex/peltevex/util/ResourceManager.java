/*
 * Keeps quick-ID settings (gateway host, port, app name and logo URL) as an XML file in a quickid
 * folder under the app's files directory, with logo images stored beside it.
 * prepareDefaultQuickIdData or syncFromSharedPrefs writes that file and copies the bundled logo
 * asset there. Each getter re-reads and re-parses the file, so one of those writes must happen
 * first. syncWithSharedPrefs copies host and port the other way, from the file into shared
 * preferences. storeQuickIdImageFromResult downloads a logo and names the file after the last
 * segment of its URL path, which is the same name getLogoImage looks up.
 */
package com.fendabex.peltevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.util.IOUtil;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.cloudapi.result.XmlCloudApiResult;
import com.fendabex.peltevex.factory.WelneTraFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Used both as the asset name and as the file name in the quickid folder. The default logo URL
     * ends in this same name, so loadQuickIdImage finds the copied asset.
     */
    private final String LOGO_IMAGE_NAME = "logo.png";

    private Context context;

    public ResourceManager(Context _context) {
        context = _context;
    }

    public Bitmap getLogoImage() throws IOException, XmlResultParseException {
        return loadQuickIdImage();
    }

    public String getLogoImageName() throws XmlResultParseException, IOException{
        XmlCloudApiResult quickIdData = loadQuickIdResult();

        String url =  quickIdData.getQuickIdLogoUrl();

        URL urlObj = new URL(url);

        // The last path segment is the file name: a path of /images/logo.png gives logo.png, while
        // a path of just "/" splits into no segments.
        String[] segments = urlObj.getPath().split("/");

        if(segments.length > 0) {
            return segments[segments.length - 1];
        } else {
            log.warn("URL: " + url);
            log.warn("Url path is not valid!");
            return "";
        }
    }

    public String getGatewayHost() throws XmlResultParseException, IOException {
        return loadQuickIdResult().getQuickIdHost();
    }

    public int getGatewayPort() throws IOException, XmlResultParseException {
        return loadQuickIdResult().getQuickIdPort();
    }

    public String getAppName() throws XmlResultParseException, IOException {
        return loadQuickIdResult().getQuickIdAppName();
    }

    public void prepareDefaultQuickIdData() throws Exception {
        storeQuickIdResult(XmlCloudApiResult.resultFromXmlString(defaultQuickIdData()));

        storeDefaultLogo();
    }

    /**
     * The host is empty, and port 9444 matches the fallback used when preferences hold no port.
     */
    protected String defaultQuickIdData() {
        return "<quickid><returnvalue>true</returnvalue>" +
                "<data><logo>http://demo.vendor.example/images/logo.png</logo>" +
                "<host></host>" +
                "<appname>" + context.getString(R.string.default_app_name) + "</appname>" +
                "<port>9444</port>" +
                "</data></quickid>";
    }

    /**
     * The same document as defaultQuickIdData but with the given host and port;
     * syncFromSharedPrefs parses it and stores the result.
     */
    public String defaultQuickIdDataForHostAndPort(String host, int port) {
        return "<quickid><returnvalue>true</returnvalue>" +
                "<data><logo>http://demo.vendor.example/images/logo.png</logo>" +
                "<host>" + host + "</host>" +
                "<appname>" + context.getString(R.string.default_app_name) + "</appname>" +
                "<port>" + port + "</port>" +
                "</data></quickid>";
    }

    public void syncFromSharedPrefs() throws Exception {
        storeQuickIdResult(XmlCloudApiResult.resultFromXmlString(defaultQuickIdDataFromSharedPrefs()));

        storeDefaultLogo();
    }

    private String defaultQuickIdDataFromSharedPrefs() {
        SharedPreferences prefs = Statics.getPrefs(context);
        String gatewayHost = prefs.getString(Statics.PREFS_GATEWAY_HOST, "");
        // Defaults to 9444 when no port is stored, the same port as the built-in default.
        int port = prefs.getInt(Statics.PREFS_GATEWAY_PORT, 9444);

        return defaultQuickIdDataForHostAndPort(gatewayHost, port);
    }

    public void syncWithSharedPrefs() throws XmlResultParseException, IOException {
        SharedPreferences prefs = Statics.getPrefs(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(Statics.PREFS_GATEWAY_HOST, getGatewayHost());
        edit.putInt(Statics.PREFS_GATEWAY_PORT, getGatewayPort());

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        edit.apply();
    }

    public void storeQuickIdResult(XmlCloudApiResult result) throws Exception {
        // Written as the result's toString text in UTF-8; loadQuickIdResult reads this text back
        // and parses it.
        String xmlString = result.toString();

        FileOutputStream outputStream = new FileOutputStream(getQuickIdDataPath());
        outputStream.write(xmlString.getBytes("UTF-8"));
        outputStream.close();
    }

    public String getTextWithAppName(String text) throws XmlResultParseException, IOException {
        String appName = getAppName();

        // Falls back to the string resource when the stored app name is null or empty.
        if(appName == null || appName.length() == 0) {
            appName = context.getString(R.string.default_app_name);
        }

        // replace inserts the names literally, '$' and '\' included.
        return text.replace(";;;appName;;;", appName).replace(";;;serverName;;;", WelneTraFactory.get().getServerName());
    }

    public void storeQuickIdImageFromResult(XmlCloudApiResult result) throws Exception {
        String url = result.getQuickIdLogoUrl();

        URL urlObj = new URL(url);
        String[] segments = urlObj.getPath().split("/");

        String imageName = null;
        // imageName stays null only when the path has no segments, as with "/".
        if(segments.length > 0) {
            imageName = segments[segments.length - 1];
        }

        if (imageName == null) {
            throw new Exception("Incorrect url path!");
        }

        URLConnection connection = urlObj.openConnection();

        FileOutputStream fileOutputStream = new FileOutputStream(getImageDataFileForImageName(imageName));

        InputStream inputStream = connection.getInputStream();
        // Copies the whole response body into the file, replacing any earlier image with the same
        // name.
        int bytes = IOUtil.copy(inputStream, fileOutputStream);

        log.debug("Copied " + bytes + " bytes");

        inputStream.close();
        fileOutputStream.close();
    }

    private XmlCloudApiResult loadQuickIdResult() throws IOException, XmlResultParseException {
        // Throws FileNotFoundException until storeQuickIdResult has written the file.
        FileInputStream fis = new FileInputStream(getQuickIdDataPath());
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(fis));


        StringBuilder result = new StringBuilder();

        String line = streamReader.readLine();

        while(line != null) {
            // Lines are joined again with "\n" before the text is parsed.
            result.append(line).append("\n");
            line = streamReader.readLine();
        }

        streamReader.close();

        return XmlCloudApiResult.resultFromXmlString(result.toString());
    }

    private Bitmap loadQuickIdImage() throws IOException, XmlResultParseException {
        String imageName = getLogoImageName();

        FileInputStream fis = new FileInputStream(getImageDataFileForImageName(imageName));
        // decodeStream returns null when the data cannot be decoded, so the returned bitmap may be
        // null.
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        fis.close();
        return bitmap;
    }

    private void storeDefaultLogo() throws IOException {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = assetManager.open(LOGO_IMAGE_NAME);
        FileOutputStream fileOutputStream = new FileOutputStream(getImageDataFileForImageName(LOGO_IMAGE_NAME));

        int bytes = IOUtil.copy(inputStream, fileOutputStream);

        log.debug("Copied " + bytes + " bytes");

        inputStream.close();
        fileOutputStream.close();
    }

    protected File getQuickIdFolder() {
        File folder = new File(context.getFilesDir(), "quickid");

        if(!folder.exists()) {
            // mkdir creates only the one folder inside the files directory. If it fails, a warning
            // is logged, the folder is still returned, and later file access in it fails.
            boolean success = folder.mkdir();
            if(!success) {
                log.warn("Unable to create folder for quickId!");
            }
        }

        return folder;
    }

    private File getImageDataFileForImageName(String name) {
        return new File(getQuickIdFolder(), name);
    }

    private File getQuickIdDataPath() {
        return new File(getQuickIdFolder(), "quickIdData.xml");
    }
}
