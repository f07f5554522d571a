package com.melnetor.mf0ec499ba;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Fetches JSON from the station's API, whose address is a setting held by ConfigSingleton.
//
////////////////////////////////////////////////////////////////////////////////////////////////////
public class APIManager {
    /**
     * GETs the API address followed by the given name, such as "NowPlaying" or "History"; null
     * when the station can't be reached or answers no JSON object.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            InputStream input = new URL(ConfigSingleton.getInstance().getApiUrl() + name).openStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                input.close();
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
