/*
 * Runs the app the way a user would and prints what they would see. A Phone hands service intents
 * to PlayerService and advances time, and a Station is bound to the settings' API URL and a
 * playlist file. The activity is found through the launcher intent rather than named directly, so
 * the run follows whatever the manifest declares. Buttons are found by their visible label with a
 * depth-first walk, and the printout walks the same view tree.
 */
package com.calteto.m0642f378e;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import station.Station;

/**
 * The start under Robolectric, outside the test suite: mvn -q test -Dtest=Launch [-Dtaps="Play,Sleep Timer"]
 * Starts the station stand-in, opens the launcher activity, lets the first 5-second poll pass,
 * taps the buttons named in -Dtaps one by one, and prints the screen and the notification each time.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Phone phone = new Phone();
        // Built before the activity so the first poll finds the server answering; it is stopped
        // once the taps are done.
        Station station = new Station(phone.app.getString(R.string.api_url), Paths.get("stubs/playlist.txt"));
        Intent launcher = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Six seconds is longer than the 5-second poll, so the first printout already shows its
        // result.
        phone.pass(6);
        print(activity, phone, "Launched");
        for (String tap : System.getProperty("taps", "").split(",")) {
            // With no -Dtaps, split returns one empty string, which this check skips.
            if (!tap.trim().isEmpty()) {
                tapButton(activity.getWindow().getDecorView(), tap.trim());
                phone.pass(6);
                print(activity, phone, "Tapped " + tap.trim());
            }
        }
        station.stop();
    }

    private static boolean tapButton(View view, String label) {
        // Matches only shown views whose whole text equals the label, so a hidden button with the
        // same text is passed over. The first match in tree order gets the click.
        if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        // For a view that is not a ViewGroup the loop condition fails at once, ending the
        // recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapButton(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    private static void print(Activity activity, Phone phone, String title) {
        StringBuilder screen = new StringBuilder();
        texts(activity.getWindow().getDecorView(), screen);
        System.out.println("== " + title + "\nScreen:" + screen);
        Notification notification = phone.notification();
        // Phone.text turns a missing extra into the word null instead of failing.
        System.out.println(notification == null ? "Notification: none" : "Notification: "
                + Phone.text(notification, Notification.EXTRA_INFO_TEXT) + " | title: " + Phone.text(notification, Notification.EXTRA_TITLE)
                + " | text: " + Phone.text(notification, Notification.EXTRA_TEXT) + " | actions: " + Phone.actions(notification));
    }

    private static void texts(View view, StringBuilder out) {
        // Empty texts are left out, so blank views add no lines to the printout.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

}
