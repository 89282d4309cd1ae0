/*
 * Runs one of three deferred bridge jobs chosen by kind. Kind 0 parses a JSON request, runs it
 * through the bridge's CommandHandler and sends a response; kind 1 evaluates a script in the
 * activity's WebView; any other kind applies a theme mode to the activity. payload is the JsBridge
 * for kinds 0 and 1 and the MainActivity otherwise, and text holds the request, the script or the
 * mode.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import cn.airxp.melhelper.MainActivity;

import org.json.JSONObject;

public final class DispatchRunnable implements Runnable {
  public final int kind;
  public final String text;
  public final Object payload;

  public DispatchRunnable(String text, JsBridge bridge) {
    this.kind = 0;
    this.text = text;
    this.payload = bridge;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        JsBridge bridge = (JsBridge) payload;
        int requestId = -1;
        try {
          JSONObject msg = new JSONObject(text);
          // requestId stays -1 when the text is not valid JSON, so that error response carries id
          // -1.
          requestId = msg.optInt("id", -1);
          String cmd = msg.optString("cmd");
          JSONObject argsObj = msg.optJSONObject("args");
          if (argsObj == null) {
            argsObj = new JSONObject();
          }
          Object value = bridge.commands.handleCommand(cmd, argsObj, bridge.listeners);
          bridge.sendResponse(requestId, true, value, null);
        } catch (Throwable err) {
          String message = err.getMessage();
          if (message == null) {
            message = err.getClass().getSimpleName();
          }
          bridge.sendResponse(requestId, false, null, message);
        }
        return;
      case 1:
        MainActivity mainActivity = ((JsBridge) payload).activity;
        if (mainActivity.webView != null) {
          mainActivity.getWebView().evaluateJavascript(text, null);
        }
        return;
      default:
        MainActivity act = (MainActivity) payload;
        // The mode is saved before it is applied; "night" selects the dark background and any
        // other value selects the light one.
        act.getSharedPreferences("mel_shell", Context.MODE_PRIVATE).edit().putString("theme_mode", text).apply();
        act.applyTheme(text);
        int nativeBgColor = Color.parseColor(text.equals("night") ? "#0A1526" : "#EEF5FF");
        if (act.webView != null) {
          act.getWebView().setBackgroundColor(nativeBgColor);
        }
        View container = act.container;
        if (container == null) {
          ReflectUtilsKt.throwUninitialized("container");
        }
        container.setBackgroundColor(nativeBgColor);
        return;
    }
  }

  public DispatchRunnable(Object payload, String text, int kind) {
    this.kind = kind;
    this.payload = payload;
    this.text = text;
  }
}
