/*
 * Links a MainActivity to the command layer. It owns the CommandHandler and the EventRegistry that
 * is passed to each command, and turns results into script calls that run on the main thread.
 * sendResponse serializes id, ok, value and error into JSON and posts a DispatchRunnable of kind
 * 1.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import cn.airxp.melhelper.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class JsBridge {
  public final MainActivity activity;
  public final ExecutorService executor;
  public final CommandHandler commands;
  public final EventRegistry listeners;
  public final Handler mainHandler;

  public JsBridge(MainActivity activity) {
    this.activity = activity;
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.executor = Executors.newCachedThreadPool();
    this.commands = new CommandHandler(activity);
    this.listeners = new EventRegistry();
  }

  // The page's one way in: it posts each request as {id, cmd, args} JSON text, which is run off
  // the UI thread and answered through sendResponse.
  @JavascriptInterface
  public final void postMessage(String message) {
    executor.execute(new DispatchRunnable(message, this));
  }

  public final void sendResponse(int id, boolean ok, Object value, String error) {
    try {
      JSONObject msg = new JSONObject();
      msg.put("id", id);
      msg.put("ok", ok);
      // JSONObject.NULL keeps the value key present, whereas putting a plain null would leave the
      // key out.
      msg.put("value", value == null ? JSONObject.NULL : value);
      msg.put("error", error == null ? "" : error);
      String json = msg.toString();
      // quote turns the JSON text into a JavaScript string literal, so the page receives a string
      // it can parse.
      String script = "window.__MEL_DISPATCH__(" + JSONObject.quote(json) + ");";
      DispatchRunnable runnable = new DispatchRunnable(this, script, 1);
      // Posting to the main looper keeps WebView calls on the UI thread.
      mainHandler.post(runnable);
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
