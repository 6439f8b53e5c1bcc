/*
 * Downloads a URL into a temporary file next to the target, named with .download appended. The
 * target is replaced only after the body has been read in full and, when a SHA-1 is given,
 * checked. Bytes go to the shared speed counter, and an interrupt stops the copy between chunks.
 * sha1() also serves the Modrinth installer to decide whether a file already in place can be kept.
 */
package com.renlalin.fclcore.task;

import com.renlalin.fclcore.util.io.ResponseCodeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Downloads a file over HTTP and checks its SHA-1 before it takes the file's place. */
public class FileDownloadTask extends FetchTask<Void> {
    private final URL url;
    private final File file;
    private final String sha1;

    public FileDownloadTask(URL url, File file, String sha1) {
        this.url = url;
        this.file = file;
        this.sha1 = sha1;
    }

    public File getFile() {
        return file;
    }

    @Override
    public void execute() throws Exception {
        messageProperty().set(file.getPath());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Timeouts in milliseconds: 15 s to connect and 30 s between reads.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        File tmp = new File(file.getPath() + ".download");
        try {
            // Any status other than 200 fails before any file is created.
            if (conn.getResponseCode() != 200) throw new ResponseCodeException(url, conn.getResponseCode());
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                int r;
                while ((r = in.read(buf)) >= 0) {
                    // Checked once per chunk of up to 64 KiB; the partial temporary file is
                    // removed in the finally block.
                    if (Thread.interrupted()) throw new InterruptedException();
                    out.write(buf, 0, r);
                    updateDownloadSpeed(r);
                }
            }
            // Compared ignoring case, so an uppercase hash still matches the lowercase hex that
            // sha1() returns.
            if (sha1 != null && !sha1.equalsIgnoreCase(sha1(tmp)))
                throw new IOException("SHA-1 mismatch for " + file.getPath());
            // The old file is deleted only after the new one has been checked, so a failed
            // download leaves it in place.
            file.delete();
            if (!tmp.renameTo(file)) throw new IOException("Unable to move " + tmp + " to " + file);
        } finally {
            // After a successful rename the temporary file no longer exists, so this only cleans
            // up after a failure.
            tmp.delete();
            conn.disconnect();
        }
    }

    /** The file's SHA-1, in lowercase hex. */
    public static String sha1(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = in.read(buf)) >= 0) md.update(buf, 0, r);
            StringBuilder hex = new StringBuilder();
            // %02x keeps leading zeros, giving 40 hex characters for the 20-byte digest; a byte of
            // 10 becomes 0a.
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as IOException so that callers handle a single exception type.
            throw new IOException(e);
        }
    }
}
