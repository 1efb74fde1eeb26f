// Stand-in for Chaquopy's Python runtime (com.chaquo.python, not served for this host): runs the
// project's Python modules (src/main/python, or the folder in -Dpython.path) in one python3
// process started by start(), so module state is kept between calls as in the app's interpreter.
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Python {
  /** Reads [module, function, args] lines and answers {"result": str(value)} or {"error": ...}. */
  private static final String DRIVER =
      "import sys, json, importlib\n"
          + "sys.path.insert(0, sys.argv[1])\n"
          + "for line in sys.stdin:\n"
          + "    module, function, args = json.loads(line)\n"
          + "    try:\n"
          + "        out = {'result': str(getattr(importlib.import_module(module), function)(*args))}\n"
          + "    except Exception as e:\n"
          + "        out = {'error': repr(e)}\n"
          + "    print(json.dumps(out), flush=True)\n";

  private static Python instance;

  private final Writer in;
  private final BufferedReader out;

  private Python(Process process) {
    in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
  }

  public static synchronized boolean isStarted() {
    return instance != null;
  }

  public static synchronized void start(AndroidPlatform platform) {
    try {
      String path = System.getProperty("python.path", "src/main/python");
      Process process =
          new ProcessBuilder("python3", "-c", DRIVER, path).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      instance = new Python(process);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot start python3", e);
    }
  }

  public static synchronized Python getInstance() {
    if (instance == null) throw new IllegalStateException("Python is not started");
    return instance;
  }

  public PyObject getModule(String name) {
    return new PyObject(this, name, name);
  }

  synchronized String call(String module, String function, Object... args) {
    try {
      in.write(new JSONArray().put(module).put(function).put(new JSONArray(args)).toString() + "\n");
      in.flush();
      JSONObject answer = new JSONObject(out.readLine());
      if (answer.has("error")) throw new RuntimeException(answer.getString("error"));
      return answer.getString("result");
    } catch (IOException | JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
