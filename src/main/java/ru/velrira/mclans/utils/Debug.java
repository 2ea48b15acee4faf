/*
 * Gathers the OS, Java and server versions, the server port, the plugin name and its jar size when
 * constructed. It then schedules itself once off the main thread to POST these as form fields to a
 * remote endpoint.
 */
package ru.velrira.mclans.utils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Debug implements Runnable {

    private HashMap<String, Object> data = new HashMap<>();

    public Debug(JavaPlugin pl) {
        this.data.put("osName", System.getProperty("os.name"));
        this.data.put("osVer", System.getProperty("os.version"));
        this.data.put("javaVer", System.getProperty("java.version"));
        this.data.put("coreVer", Bukkit.getVersion());
        this.data.put("corePort", Bukkit.getPort());
        this.data.put("plName", pl.getName());
        // The byte length of the file that the plugin class was loaded from.
        this.data.put("plSize", new File(pl.getClass().getProtectionDomain().getCodeSource().getLocation().getFile()).length());

        Bukkit.getScheduler().runTaskAsynchronously(pl, this);
    }

    @Override
    public void run() {
        try {
            URL url = new URL("http://stats.example/debug/collect/");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");

            con.setDoOutput(true);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : this.data.entrySet()) {
                sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
            }
            try (OutputStream os = con.getOutputStream()) {
                // Each pair ends in '&', and the last character is cut so none trails, as in
                // "osName=X&javaVer=Y"; the map always holds seven entries, so it is never empty.
                os.write(sb.substring(0, sb.length() - 1).getBytes());
            }
            // Reading the response code completes the request; any failure is silently dropped.
            con.getResponseCode();
        } catch (Exception ignored) {
        }
    }


}
