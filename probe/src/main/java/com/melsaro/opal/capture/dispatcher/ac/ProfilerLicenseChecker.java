/*
 * Decides whether the profiler runs in licensed mode by trying up to three sources in order: the
 * local license file, a fresh copy downloaded from the remote registrar, and a challenge-response
 * query to the server. run() stops at the first source that yields a valid license and passes the
 * final boolean to the Listener. Both remote fallbacks run only when a RemoteRegistrar was
 * supplied, and the two-argument constructor passes null, so such instances check only the local
 * file. Status and error messages go through infrequent loggers keyed by the message text.
 */
package com.melsaro.opal.capture.dispatcher.ac;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.license.DDLicenseChecker;
import com.melsaro.diagnostics.common.modules.license.LicenseStatusUtil;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.net.server.RemoteFileDownloader;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.opal.capture.MainModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Each call to run() repeats the whole check from the local file onward; no earlier result is kept
 * between runs.
 */
class ProfilerLicenseChecker implements Runnable {

  /**
   * Receives the outcome of each run() once, after the log line, so the listener must not be null.
   */
  public static interface Listener {
    public void reportLicenseStatus(boolean ok);
  }

  private final LicenseStatusUtil statusUtil;
  private final RemoteRegistrar remote;
  private final Listener listener;
  /**
   * Resolved once from the module loader's config as "license.key"; the download step writes into
   * this same file before re-checking it.
   */
  private final File ddLicenseFile;
  private final DDLicenseChecker ddLicenseChecker;

  public void run() {
    // check local DD license file
    boolean licensed = ddLicenseChecker.isValidLicense(ddLicenseFile);
    // With no registrar both fallbacks are skipped and the local check alone decides the result.
    if (!licensed && remote != null) {
      // no local license, try to download new license from server
      licensed = downloadAndCheckDDLicense();
      if (!licensed) {
        // still no local license, check if license available on
        // server
        licensed = checkServerLicense();
      }
    }
    if (licensed) {
      logEvent("Profiler running in licensed mode.", 3);
    } else {
      logEvent("Profiler running in unlicensed mode.", 3);
    }
    listener.reportLicenseStatus(licensed);
  }

  /**
   * Fetches the remote "/etc/license.key" into the local license file and then validates that
   * local file, so the result depends on what the downloader left there.
   */
  private boolean downloadAndCheckDDLicense() {
    RemoteFileDownloader downloader = new RemoteFileDownloader(remote,
        ddLicenseFile, "/etc/license.key");
    downloader.run();
    return ddLicenseChecker.isValidLicense(ddLicenseFile);
  }

  /**
   * Returns true only when the server both echoes the expected answer to a fresh challenge and
   * reports licensed; an unreachable server, a non-200 code or an IOException all yield false.
   */
  private boolean checkServerLicense() {
    boolean valid = false;
    boolean licensed = false;

    if (remote != null && remote.ping()) {
      HttpURLConnection connection = null;
      // make request to server to check the license status,
      // answered with a response to the challenge
      String challenge = String.valueOf(System.currentTimeMillis()
          % 1000000L);
      String expectedResponse = statusUtil.getChallengeResponse(challenge);
      InputStream stream = null;
      try {
        // The connection is created while holding the registrar's lock, so its setup does not
        // interleave with other code locking the same registrar; the response is read after the
        // lock is released.
        synchronized (remote) {
          String path = remote.getCommanderBasePath()
              + "/license/status/";
          connection = remote.getConnection(path, "challenge="
              + challenge, false);
        }

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
          // parse response
          stream = connection.getInputStream();
          BufferedReader reader = new BufferedReader(
              new InputStreamReader(stream, "UTF-8"));
          // Reads "key=value" lines while the reader reports input available; if a key repeats,
          // the last value wins.
          while (reader.ready()) {
            String line = reader.readLine();
            // Splits on the first '=', so "response=a=b" gives key "response" and value "a=b";
            // lines without '=' are logged and skipped.
            int splitPos = line.indexOf("=");
            if (splitPos >= 0) {
              String key = line.substring(0, splitPos);
              String value = line.substring(splitPos + 1);
              if ("response".equals(key)) {
                valid = expectedResponse.equals(value);
              } else if ("licensed".equals(key)) {
                // Boolean parsing is true only for "true" in any letter case; any other value
                // counts as unlicensed.
                licensed = new Boolean(value).booleanValue();
              }
            } else {
              // log invalid line
              String err = "Invalid line in probe license status check response: "
                  + line;
              logEvent(err, 2);
            }
          }
        } else {
          String err = "Received response code " + responseCode
              + " sending license check request to "
              + connection.getURL().toString();
          logEvent(err, 2);
        }
      } catch (IOException ex) {
        // A null connection means getConnection itself threw, so there is no URL to report.
        if (connection != null) {
          String err = "IOException sending license check request to "
              + connection.getURL().toString() + ". " + ex;
          logEvent(err, 2);
        } else {
          String err = "IOException creating license check request. "
              + ex;
          logEvent(err, 2);
        }
      } finally {
        // Only the response stream is closed here; a failure to close is reported through a
        // separate infrequent logger.
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException e) {
            Logger logger1 = InfrequentLogger.getInfrequentLogger(
                Loggers.QUERY, "failed to close input stream", null,
                Long.MAX_VALUE);
            logger1
                .severe("failed to close input stream, http "
                    + "connection may have been leaked");
          }
        }
      }
    }

    // Both flags must hold: "licensed=true" with a wrong or missing response still returns false.
    return valid && licensed;
  }

  /**
   * The message text doubles as the infrequent-logger key, and the severity is passed through
   * unchanged.
   */
  private void logEvent(String name, int severity) {

    Logger logger = InfrequentLogger.getInfrequentLogger(Loggers.ACCONTROL,
        name, null, Long.MAX_VALUE);
    logger.log(severity, name);
  }

  public ProfilerLicenseChecker(final MainModule mainModule,
      final Listener listener) {
    this(null, mainModule, listener);

  }

  public ProfilerLicenseChecker(final RemoteRegistrar remote,
      final MainModule mainModule, final Listener listener) {
    super();

    this.listener = listener;
    this.remote = remote;

    // Requires mainModule to be an AbstractModule; any other MainModule fails here with a
    // ClassCastException.
    ddLicenseFile = ((AbstractModule) mainModule).getModuleLoader()
        .getConfigFile("license.key");
    ddLicenseChecker = new DDLicenseChecker();
    statusUtil = new LicenseStatusUtil();
  }

}
