package com.calteto.m0642f378e;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's API: GET base URL + "/" + name, answered with a JSON object.
 */
public class APIManager {

    /**
     * Returns null when the station cannot be reached or does not answer a JSON object.
     */
    public static JSONObject getDataFromServer(String name) {
        try (InputStream input = new URL(ConfigSingleton.getInstance().getApiUrl() + "/" + name).openStream()) {
            // The \A delimiter makes the whole body one token. An empty body has no token, so
            // next() throws NoSuchElementException and the caller gets null.
            return new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException | NoSuchElementException e) {
            e.printStackTrace();
            return null;
        }
    }

}
