/*
 * Keeps a local cache of switch icons at files/switch_icons/<number>/on/icon.png and
 * .../off/icon.png. It first collects the numbers of the numbered folders already present and
 * sends them to the API. The reply lists numbers and a JSON object mapping each number to its "1"
 * (on) and "0" (off) image paths. For each listed number the folders are created and both images
 * are fetched in turn through downloadFile, with no broadcast of the result.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_opensee.AppPreferences;
import lt.lanlelin.protegus_opensee.response.SwitchIconsResponse;
import lt.lanlelin.protegus_opensee.api.ApiClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchIcons extends JobIntentService {

    /**
     * Distinct from the registration job's id 1, as each JobIntentService class needs its own.
     */
    private static final int JOB_ID = 4;
    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueSwitchIconsDownload(Intent intent, Context context) {
        JobIntentService.enqueueWork(context, IntentServiceGetSwitchIcons.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleSwitchIcons(intent);
    }

    /**
     * Buffers the whole body in memory, then writes it to the file in one call. On an error the
     * icon's number folder is removed, so the number is not reported as present and is fetched
     * again next time.
     */
    private void downloadFile(String url, String outputFileName) {
        try{
            URL link = new URL(url);
            URLConnection connection = link.openConnection();
            // Buffering keeps the single-byte reads below from each reaching the connection's
            // stream.
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while ((b=in.read())!=-1) {
                baos.write(b);
            }
            in.close();
            FileOutputStream fout = new FileOutputStream(outputFileName);
            fout.write(baos.toByteArray());
            fout.close();
        }catch(Exception e){
            logMessage(e.getMessage());
            // outputFileName is <number>/<on|off>/icon.png.
            File number_folder = new File(outputFileName).getParentFile().getParentFile();
            // Each state's icon.png is deleted before its folder because File.delete removes only
            // empty directories. Both states are removed, including one that already downloaded.
            for (File state_folder : number_folder.listFiles()) {
                new File(state_folder, "icon.png").delete();
                state_folder.delete();
            }
            number_folder.delete();
        }
    }

    protected void handleSwitchIcons(Intent intent) {
        if (intent != null) {

            // The leading slash still resolves inside the files directory, since File(parent,
            // child) treats the child relative to the parent.
            File switch_icons_directory = new File(getApplicationContext().getFilesDir(), "/switch_icons");
            if (!switch_icons_directory.exists()) {
                // mkdir creates only this last level, under the app's files directory.
                if(!switch_icons_directory.mkdir()) {
                    logMessage("Could not create switch icon folder. Cannot download any icons.");
                    return;
                }
            }
            File[] switch_icon_folder_list = switch_icons_directory.listFiles();
            List<Integer> switch_icon_folder_numbers = new ArrayList<>();
            // Plain files are ignored, and folders with non-numeric names such as "tmp" are logged
            // and skipped, so only numbered folders count as present.
            for(File switch_icon_folder : switch_icon_folder_list) {
                if(switch_icon_folder.isDirectory()) {
                    try {
                        switch_icon_folder_numbers.add(Integer.parseInt(switch_icon_folder.getName()));
                    }
                    catch (Exception e) {
                        if(e.getMessage() == null) {
                            logMessage("Ikonos katalogo numeris negeras. Klaidos teksto nera.");
                        }
                        else logMessage("Ikonos katalogo numeris negeras: " + e.getMessage());
                    }
                }
            }

            // Copied into an int[] for the API call; the order follows listFiles and is
            // unspecified.
            int[] switch_icon_numbers_array = new int[switch_icon_folder_numbers.size()];
            for (int i = 0; i < switch_icon_numbers_array.length; i++) {
                switch_icon_numbers_array[i] = switch_icon_folder_numbers.get(i);
            }
            Call<SwitchIconsResponse> icons_call = ApiClient.getApiService().getSwitchIcons(switch_icon_numbers_array);
            try {
                String icons, on_icon_url, off_icon_url;
                logMessage("Getting switch icons...");
                Response<SwitchIconsResponse> response = icons_call.execute();
                // A non-2xx reply only logs and downloads nothing.
                if (response.isSuccess()) {
                    logMessage("Success");
                    SwitchIconsResponse icons_response = response.body();
                    icons = icons_response.getIcons();
                    // Returns before parsing, because "[]" is a JSON array and would make the
                    // JSONObject constructor throw.
                    if(icons.equals("[]") || icons.equals("")) {
                        logMessage("No new icons to download.");
                        return;
                    }
                    JSONObject icons_json = new JSONObject(icons_response.getIcons());
                    // getJSONObject throws when a listed number has no entry. That ends the whole
                    // loop in the catch below and leaves later numbers unfetched.
                    for(int i : icons_response.getNumbers()) {
                        logMessage("Handle icon number " + String.valueOf(i));
                        JSONObject icon_json = icons_json.getJSONObject(String.valueOf(i));
                        File current_switch_icon_directory = new File(getApplicationContext().getFilesDir(), "/switch_icons/" + String.valueOf(i));
                        logMessage("Check dir " + current_switch_icon_directory.getPath());
                        if (!current_switch_icon_directory.exists()) {
                            logMessage("Creating...");
                            // The mkdir result is ignored; the check below decides whether to go
                            // on.
                            current_switch_icon_directory.mkdir();
                        }
                        if (current_switch_icon_directory.exists() && current_switch_icon_directory.isDirectory()) {
                            logMessage("Good");
                            File on_dir = new File(current_switch_icon_directory.getPath(), "/on");
                            logMessage("Check dir " + on_dir.getPath());
                            if (!on_dir.exists()) {
                                logMessage("Creating...");
                                on_dir.mkdir();
                            }
                            if (on_dir.exists() && on_dir.isDirectory()) {
                                logMessage("Good");
                                // Key "1" holds the on image path and "0" the off one.
                                on_icon_url = icon_json.getString("1");
                                logMessage("Downloading image file " + on_icon_url.replace(".svg",".png") + " ...");
                                // The URL is the stored icon_host plus the path with every ".svg"
                                // replaced by ".png", so "/i/7.svg" becomes "/i/7.png" after the
                                // host.
                                downloadFile(AppPreferences.getInstance().getStoredString("icon_host") + on_icon_url.replace(".svg",".png"), on_dir.getPath() + "/icon.png");
                                logMessage("Done");
                            }
                            File off_dir = new File(current_switch_icon_directory.getPath(), "/off");
                            logMessage("Check dir " + off_dir.getPath());
                            if (!off_dir.exists()) {
                                logMessage("Creating...");
                                off_dir.mkdir();
                            }
                            if (off_dir.exists() && off_dir.isDirectory()) {
                                logMessage("Good");
                                off_icon_url = icon_json.getString("0");
                                logMessage("Downloading image file " + off_icon_url.replace(".svg",".png") + " ...");
                                downloadFile(AppPreferences.getInstance().getStoredString("icon_host") + off_icon_url.replace(".svg",".png"), off_dir.getPath() + "/icon.png");
                                logMessage("Done");
                            }
                        }
                    }
                }
                else logMessage("Failed");
            }
            catch (Exception e) {
                logMessage(e.getMessage());
            }
        }
    }
    private void logMessage(String msg) {
    }
}
