/*
 * Downloads the content at a URL over HttpURLConnection and writes it into the given File, which
 * is the target file itself rather than a folder. Failures are printed and then rethrown unchanged
 * to the caller.
 */
package elnovex.edu.sa.sehaty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {

        private static final int MEGABYTE = 1024 * 1024;

        public static void downloadFile(String fileUrl, File directory) throws IOException {
            try {

                URL url = new URL(fileUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(directory);
                int totalSize = urlConnection.getContentLength();

                byte[] buffer = new byte[MEGABYTE];
                int bufferLength = 0;
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 1 MB
                // is written only as far as it was filled.
                while((bufferLength = inputStream.read(buffer))>0 ) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
                fileOutputStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Each catch prints the trace and rethrows the same exception, so callers still
                // see the exact IOException subtype.
                throw e;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
}
