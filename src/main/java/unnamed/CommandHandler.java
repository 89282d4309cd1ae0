/*
 * Runs named commands for the bridge and either returns a String, Integer or JSONObject or throws;
 * the caller reports the exception's message back as the error. handleCommand switches on the
 * command name. Some cases answer at once, set_native_theme hands its work to the UI thread
 * through a DispatchRunnable, check_pc_update and net_type call private helpers, and listen and
 * unlisten edit the shared EventRegistry while holding its lock. checkUpdate fetches a JSON
 * manifest and always returns an object with the same keys, putting failures in its error field.
 * guessMimeType is a separate static helper.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import cn.airxp.melhelper.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps only the activity, which it uses for files, intents, system services and UI-thread
 * posting; the listener table is passed in on each call.
 */
public final class CommandHandler {
  public final MainActivity activity;

  public CommandHandler(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Missing args, unknown commands and unsupported commands all end in an exception rather than a
   * return value. Every throwable, including the checked JSONException that args.getString throws
   * for a missing key, leaves through sneakyThrow unwrapped, so the caller sees the original
   * exception and its message.
   */
  public Object handleCommand(String cmd, JSONObject args, EventRegistry listeners) {
    try {
      switch (cmd) {
        case "app_version":
          // This is the same constant that checkUpdate reports as current and compares against.
          return "3.6.4";
        case "data_dir_info": {
          // Only reports the app-private files directory and whether it exists; nothing is created
          // or listed.
          File dir = activity.getFilesDir();
          JSONObject out = new JSONObject();
          out.put("path", dir.getAbsolutePath());
          out.put("exists", dir.exists());
          return out;
        }
        case "set_native_theme": {
          String mode = args.getString("mode");
          // Theme changes touch views, so they run later on the UI thread; "ok" comes back before
          // the theme has been applied.
          activity.runOnUiThread(new DispatchRunnable(activity, mode, 2));
          return "ok";
        }
        case "check_pc_update":
          return checkUpdate();
        // These cases always throw with a fixed message, and that message reaches the page as the
        // error text.
        case "install_pc_update":
          throw new CommandException("\u5f53\u524d\u5e73\u53f0\u4e0d\u652f\u6301\u5e94\u7528\u5185\u9759\u9ed8\u5b89\u88c5");
        case "download_pc_update":
          throw new CommandException("\u5b89\u5353\u7aef\u66f4\u65b0\u8bf7\u5728\u68c0\u67e5\u66f4\u65b0\u540e\u6309\u63d0\u793a\u7528\u6d4f\u89c8\u5668\u4e0b\u8f7d APK \u5b89\u88c5");
        case "net_type":
          return getNetworkType();
        case "open_data_dir":
          throw new CommandException("\u5f53\u524d\u5e73\u53f0\u4e0d\u652f\u6301\u4ece\u5e94\u7528\u5185\u6253\u5f00\u6570\u636e\u76ee\u5f55");
        case "plugin:opener|open_url": {
          String raw = args.getString("url");
          Uri uri = Uri.parse(raw);
          // Lowercasing with Locale.ROOT lets HTTPS or Http pass the check below whatever the
          // device locale is; a URI with no scheme leaves null here.
          String scheme = uri.getScheme();
          if (scheme != null) {
            scheme = scheme.toLowerCase(Locale.ROOT);
          }
          // Anything other than http or https is rejected before an Intent is built.
          if (!ReflectUtilsKt.safeEquals(scheme, "https") && !ReflectUtilsKt.safeEquals(scheme, "http")) {
            throw new CommandException("\u4ec5\u652f\u6301\u6253\u5f00 http/https \u94fe\u63a5");
          }
          // NEW_TASK lets the chosen handler open in its own task.
          Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(intent);
          return "ok";
        }
        case "plugin:event|listen": {
          String event = args.getString("event");
          // A missing handler becomes key -1, so repeated listens on the same event without a
          // handler replace each other's entry in the inner map.
          int handlerId = args.optInt("handler", -1);
          int id;
          // Locking on the registry keeps the counter bump and the map update atomic with respect
          // to unlisten. The counter starts at 0 and is incremented first, so ids start at 1:
          // three listens return 1, 2 and 3.
          synchronized (listeners) {
            id = listeners.nextEventId + 1;
            listeners.nextEventId = id;
            Object existing = listeners.listeners.get(event);
            Map listenerMap;
            // Inner maps are created lazily and map handler id to event id for each event name.
            if (existing == null) {
              listenerMap = new HashMap();
              listeners.listeners.put(event, listenerMap);
            } else {
              listenerMap = (Map) existing;
            }
            listenerMap.put(Integer.valueOf(handlerId), Integer.valueOf(id));
          }
          // The page passes this id back as eventId to unlisten.
          return id;
        }
        case "plugin:event|unlisten": {
          String event = args.getString("event");
          int id = args.getInt("eventId");
          synchronized (listeners) {
            HashMap existing = (HashMap) listeners.listeners.get(event);
            if (existing != null) {
              // First removes the one entry whose stored event id equals eventId; removing through
              // the iterator is what allows removal during iteration, and the break stops after
              // the first match.
              Iterator iterator = existing.entrySet().iterator();
              boolean removedByValue = false;
              while (iterator.hasNext()) {
                Integer value = (Integer) ((Map.Entry) iterator.next()).getValue();
                if (value != null && value == id) {
                  iterator.remove();
                  removedByValue = true;
                  break;
                }
              }
              // If no value matched, the number is tried as a handler key instead. Example: with
              // the map {7=3}, eventId 3 removes by value and eventId 7 removes by key.
              if (!removedByValue) {
                existing.remove(Integer.valueOf(id));
              }
            }
          }
          // Returns "ok" even when the event or id was never registered.
          return "ok";
        }
        default:
          // Any other name fails with a message that ends in the command string.
          throw new CommandException("\u672a\u77e5\u547d\u4ee4: ".concat(cmd));
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Does not throw for network or manifest problems; any Exception is turned into the error field.
   */
  private JSONObject checkUpdate() throws Exception {
    URL url;
    HttpURLConnection conn;
    String body;
    JSONObject manifest;
    String latest;
    String updateUrl;
    String sha256;

    // Defaults are written first so that every return, on success or failure, carries the same
    // seven keys.
    JSONObject out = new JSONObject();
    out.put("current", "3.6.4");
    out.put("has_update", false);
    out.put("latest", "");
    out.put("notes", "");
    out.put("url", "");
    out.put("sha256", "");
    out.put("error", "");
    try {
      // The manifest address can be pointed elsewhere, such as a server on this machine, with the
      // system property update.manifest.url.
      url = new URL(System.getProperty("update.manifest.url", "https://static.updates.example/downloads/android-version.json"));
      conn = (HttpURLConnection) url.openConnection();
      // The 10 s connect timeout and 15 s read timeout bound how long this command can block its
      // thread.
      conn.setConnectTimeout(10_000);
      conn.setReadTimeout(15_000);
      // Redirects are not followed, so a 3xx answer fails the 200 check below.
      conn.setInstanceFollowRedirects(false);
      conn.setRequestProperty("User-Agent", "mel-helper-android/" + "3.6.4");
      try {
        // getResponseCode sends the request; any status other than 200, such as 404 or 301,
        // becomes an error message that contains the code.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
          throw new CommandException("\u6e05\u5355\u62c9\u53d6\u5931\u8d25\uff08HTTP " + code + "\uff09");
        }
        {
          InputStream raw = conn.getInputStream();
          try {
            // available() only sizes the first buffer; the loop reads until read returns -1, so
            // the whole body is kept either way.
            int capacity = Math.max(8192, raw.available());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(capacity);
            byte[] chunk = new byte[8192];
            for (int read = raw.read(chunk); read >= 0; read = raw.read(chunk)) {
              buffer.write(chunk, 0, read);
            }
            body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
          } catch (Throwable readErr) {
            // Close the stream and keep a failure while closing as a suppressed exception.
            if (raw != null) {
              try {
                raw.close();
              } catch (Throwable closeErr) {
                if (readErr != closeErr) {
                  // Throwable.addSuppressed only exists from API 19, so older devices use the
                  // cached reflective Method when it is non-null; otherwise the close failure is
                  // dropped.
                  Integer sdk = SdkLevelHolder.sdkLevel;
                  if (sdk != null && sdk < Build.VERSION_CODES.KITKAT) {
                    Method addSuppressed = ReflectionCache.addSuppressed;
                    if (addSuppressed != null) {
                      addSuppressed.invoke(readErr, closeErr);
                    }
                  } else {
                    readErr.addSuppressed(closeErr);
                  }
                }
              }
            }
            // The read error, not the close error, is what propagates.
            throw readErr;
          }
          // On the success path the stream is closed here, because the catch only closes it on
          // failure.
          raw.close();
          manifest = new JSONObject(body);
          // optString gives an empty string for a missing key, so each required field is checked
          // for length 0, and any empty one fails with the same message.
          latest = manifest.optString("version");
          updateUrl = manifest.optString("url");
          sha256 = manifest.optString("sha256");
          if (latest.length() == 0) {
            throw new CommandException("\u6e05\u5355\u5b57\u6bb5\u7f3a\u5931\uff08version/url/sha256\uff09");
          }
          if (updateUrl.length() == 0) {
            throw new CommandException("\u6e05\u5355\u5b57\u6bb5\u7f3a\u5931\uff08version/url/sha256\uff09");
          }
          if (sha256.length() == 0) {
            throw new CommandException("\u6e05\u5355\u5b57\u6bb5\u7f3a\u5931\uff08version/url/sha256\uff09");
          }
          // The download link must be https and on an allowed host.
          boolean urlAllowed = false;
          try {
            // A malformed url throws here and is caught below as not allowed.
            URL downloadUrl = new URL(updateUrl);
            String scheme = downloadUrl.getProtocol();
            if (scheme != null && scheme.equalsIgnoreCase("https")) {
              // Lowercasing makes the set lookup independent of the host's letter case.
              String host = downloadUrl.getHost().toLowerCase(Locale.ROOT);
              // Non-https links and hosts that are not in VersionParser.allowedHosts both leave
              // urlAllowed false.
              urlAllowed = VersionParser.allowedHosts.contains(host);
            }
          } catch (Exception badUrl) {
            urlAllowed = false;
          }
          if (!urlAllowed) {
            throw new CommandException("\u6e05\u5355 url \u4e0d\u5728\u5141\u8bb8\u7684\u57df\u540d\u5185");
          }
          ArrayList latestParts = VersionParser.parseVersionNumbers(latest);
          ArrayList currentParts = VersionParser.parseVersionNumbers("3.6.4");
          Long zero = 0L;
          // Compare part by part; missing parts count as 0.
          int partCount = Math.max(latestParts.size(), currentParts.size());
          boolean hasUpdate = false;
          // Example: latest parts [3,7] against current [3,6,4] tie at index 0, and at index 1 7 >
          // 6 gives true. Latest [3,6,4,0] ties at every index and stays false. The first
          // differing part decides the result, so an older latest gives false.
          for (int index = 0; index < partCount; index++) {
            Object latestValue = index < latestParts.size() ? latestParts.get(index) : zero;
            long latestPart = ((Number) latestValue).longValue();
            Object currentValue = index < currentParts.size() ? currentParts.get(index) : zero;
            long currentPart = ((Number) currentValue).longValue();
            if (latestPart != currentPart) {
              hasUpdate = latestPart > currentPart;
              break;
            }
          }
          out.put("has_update", hasUpdate);
          out.put("latest", latest);
          // notes is optional and may stay empty.
          out.put("notes", manifest.optString("notes"));
          out.put("url", updateUrl);
          out.put("sha256", sha256);
        }
      } finally {
        // The connection is released whether reading succeeded or threw.
        conn.disconnect();
      }
    } catch (Exception err) {
      // Any failure, including the CommandExceptions thrown above, resets the result fields to
      // their defaults.
      out.put("has_update", false);
      out.put("latest", "");
      out.put("notes", "");
      out.put("url", "");
      out.put("sha256", "");
      // The exception's own message becomes error; an exception without a message gets a fixed
      // fallback text.
      String message = err.getMessage();
      if (message == null) {
        message = "\u68c0\u67e5\u66f4\u65b0\u5931\u8d25";
      }
      out.put("error", message);
    }
    return out;
  }

  /**
   * Classifies only the active network: Wi-Fi and Ethernet transports both return "wifi", mobile
   * data returns "cellular", and everything else returns "unknown".
   */
  private String getNetworkType() {
    // Any failure, such as a SecurityException from the connectivity calls or a null service
    // making getActiveNetwork throw, falls through to "unknown".
    try {
      ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network network = cm.getActiveNetwork();
      if (network != null) {
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps != null) {
          // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular counts as
          // "wifi".
          if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
          }
          if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "wifi";
          }
          if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
          }
        }
      }
    } catch (Exception ignored) {
    }
    return "unknown";
  }

  /**
   * Asks URLConnection.guessContentTypeFromName first, uses the extension table only when that
   * returns null, and falls back to text/plain. Example: if the platform has no match for
   * "app.MJS", the extension "mjs" gives text/javascript; "README" has no dot and gives
   * text/plain.
   */
  public static String guessMimeType(String path) {
    int dot;
    String ext;
    String mime = URLConnection.guessContentTypeFromName(path);
    if (mime == null) {
      // dot stays -1 when the platform already found a type, which skips the table.
      dot = path.lastIndexOf('.');
    } else {
      dot = -1;
    }
    if (mime == null && dot != -1) {
      // Takes everything after the last dot; a trailing dot gives an empty extension, which
      // matches no case.
      ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
      switch (ext) {
        case "gz": mime = "application/gzip"; break;
        case "js": mime = "text/javascript"; break;
        case "bmp": mime = "image/bmp"; break;
        case "css": mime = "text/css"; break;
        case "gif": mime = "image/gif"; break;
        case "htm": mime = "text/html"; break;
        case "ico": mime = "image/x-icon"; break;
        case "jpg": mime = "image/jpeg"; break;
        case "m4a": mime = "audio/x-m4a"; break;
        case "m4v": mime = "video/mp4"; break;
        case "mht": mime = "multipart/related"; break;
        case "mjs": mime = "text/javascript"; break;
        case "mp3": mime = "audio/mpeg"; break;
        case "mp4": mime = "video/mp4"; break;
        case "mpg": mime = "video/mpeg"; break;
        case "oga": mime = "audio/ogg"; break;
        case "ogg": mime = "audio/ogg"; break;
        case "ogm": mime = "video/ogg"; break;
        case "ogv": mime = "video/ogg"; break;
        case "pdf": mime = "application/pdf"; break;
        case "pjp": mime = "image/jpeg"; break;
        case "png": mime = "image/png"; break;
        case "svg": mime = "image/svg+xml"; break;
        case "tgz": mime = "application/gzip"; break;
        case "tif": mime = "image/tiff"; break;
        case "wav": mime = "audio/wav"; break;
        case "xht": mime = "application/xhtml+xml"; break;
        case "xml": mime = "text/xml"; break;
        case "zip": mime = "application/zip"; break;
        case "apng": mime = "image/apng"; break;
        case "flac": mime = "audio/flac"; break;
        case "html": mime = "text/html"; break;
        case "jfif": mime = "image/jpeg"; break;
        case "jpeg": mime = "image/jpeg"; break;
        case "json": mime = "application/json"; break;
        case "mpeg": mime = "video/mpeg"; break;
        case "opus": mime = "audio/ogg"; break;
        case "shtm": mime = "text/html"; break;
        case "svgz": mime = "image/svg+xml"; break;
        case "tiff": mime = "image/tiff"; break;
        case "wasm": mime = "application/wasm"; break;
        case "webm": mime = "video/webm"; break;
        case "webp": mime = "image/webp"; break;
        case "woff": mime = "application/font-woff"; break;
        case "xhtm": mime = "application/xhtml+xml"; break;
        case "ehtml": mime = "text/html"; break;
        case "mhtml": mime = "multipart/related"; break;
        case "pjpeg": mime = "image/jpeg"; break;
        case "shtml": mime = "text/html"; break;
        case "xhtml": mime = "application/xhtml+xml"; break;
      }
    }
    if (mime == null) {
      return "text/plain";
    }
    return mime;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast to T is erased, so the original throwable is rethrown unchanged; the
    // RuntimeException return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
