/*
 * Starts the main activity under the harness and lets the services it starts finish. It then
 * prints the window title and the text of every visible text view, depth first.
 */
package com.TaldaBex.songs.masaoud;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (README: the start command) and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() {
    AppHost host = new AppHost();
    Audio521004 activity = Robolectric.buildActivity(Audio521004.class).setup().get();
    host.run();
    System.out.println("[" + activity.getTitle() + "]");
    print(activity.getWindow().getDecorView());
    host.close();
  }

  private static void print(View view) {
    // isShown also needs every ancestor to be visible, so text inside hidden parts of the layout
    // is skipped.
    if (view instanceof TextView && view.isShown()) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
