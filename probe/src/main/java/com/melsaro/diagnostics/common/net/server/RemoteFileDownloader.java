package com.melsaro.diagnostics.common.net.server;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Copies a file of the commander's install directory (GET &lt;commander&gt;/files&lt;remotePath&gt;)
 * over a local file. The local file is left alone when the commander has no such file.
 */
public class RemoteFileDownloader implements Runnable {
    private final RemoteRegistrar remote;
    private final File target;
    private final String remotePath;

    public RemoteFileDownloader(RemoteRegistrar remote, File target, String remotePath) {
        this.remote = remote;
        this.target = target;
        this.remotePath = remotePath;
    }

    public void run() {
        try {
            HttpURLConnection connection;
            synchronized (remote) {
                connection = remote.getConnection(remote.getCommanderBasePath() + "/files" + remotePath, null, false);
            }
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    LoggerManager.debug(RemoteFileDownloader.class, remotePath + " not downloaded from " + remote + ": " + code);
                    return;
                }
                byte[] data = RemoteHttpComponent.readAll(connection.getInputStream());
                File temp = new File(target.getPath() + ".download");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                target.delete();
                if (!temp.renameTo(target)) {
                    temp.delete();
                    throw new IOException("cannot replace " + target);
                }
                LoggerManager.info(RemoteFileDownloader.class, "Downloaded " + remotePath + " from " + remote + " to " + target);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            LoggerManager.warning(RemoteFileDownloader.class, "Unable to download " + remotePath + " from " + remote, e);
        }
    }
}
