/*
 * Performs blocking HTTP calls over HttpURLConnection and wraps each outcome in an HttpResponse
 * whose code is -1 when no status was obtained. request parses the URL and dispatches to the POST
 * or GET helper. fetchBitmap decodes an image, and downloadThumbnailZip downloads a ZIP of
 * thumbnails into app-private storage; both are separate entry points. Each method copies the
 * caller's headers onto the connection and removes them from the map as it goes, so the map must
 * allow removal and is empty afterwards. Failures are logged through Plog rather than thrown, so
 * callers must check the code and body, and request itself returns null for an unknown method type
 * or an IOException.
 */
package com.brabevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brabevel.core.api.ApiTypes;
import com.brabevel.core.api.NetworkCoordinatorCallback;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class NetworkHelper
{
    /**
     * Sends content as a UTF-8 JSON body and returns the status with a body read from the error
     * stream or the input stream. Any exception after the connection is opened is logged, and the
     * code stays -1 if it came before the status was read.
     */
    private static HttpResponse postRequest(String content, URL url, Map<String, String> headerParams) throws IOException
    {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        int code = -1;
        String responseBody = null;

        try
        {
            urlConnection.setRequestMethod("POST"); urlConnection.setDoOutput(true);
            // The JSON Content-Type is set before the caller's headers, so a caller-supplied
            // Content-Type replaces it.
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            Iterator<Map.Entry<String, String>> it = headerParams.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, String> pair = it.next();
                urlConnection.setRequestProperty(pair.getKey(), pair.getValue());
                // Removing the entry empties the caller's map as headers are applied; an
                // unmodifiable map throws here and the request ends with code -1.
                it.remove();
            }

            OutputStream os = urlConnection.getOutputStream();
            DataOutputStream wr = new DataOutputStream(os);
            wr.write(content.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();

            code = urlConnection.getResponseCode();

            urlConnection.getResponseMessage();
            // Statuses outside 200–299, e.g. 404, read the error stream; 200–299 read the normal
            // input stream.
            if (code < 200 || code >= 300) responseBody = readStream(urlConnection.getErrorStream());
            else responseBody = readStream(urlConnection.getInputStream());
        }
        catch (Exception e)
        {
            Plog.w("Warning : " + e);
        }
        finally
        {
            urlConnection.disconnect();
        }

        return new HttpResponse(code, responseBody);
    }

    /**
     * Reads the whole body as text and reports percentage progress when the server sends a
     * Content-Length. Socket errors give code -1 and null content. Other exceptions, such as the
     * IOException that getInputStream raises for an error status, return the server's status and
     * message instead.
     */
    private static HttpResponse getRequest(URL url, Map<String, String> headerParams,NetworkCoordinatorCallback.Progress progressCallback) throws IOException
    {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        String content = null;
        int responseCode = -1;

        try {
            urlConnection.setRequestMethod("GET");
            Iterator<Map.Entry<String, String>> it = headerParams.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, String> pair = it.next();
                urlConnection.setRequestProperty(pair.getKey(), pair.getValue());
                it.remove();
            }
            // Content-Type is set after the caller's headers here, so it overrides any
            // caller-supplied value, unlike in postRequest.
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            // getContentLength gives -1 when the length is unknown, which selects the line-by-line
            // branch.
            long len = urlConnection.getContentLength();
            String line;
            StringBuilder resultBuffer = new StringBuilder();

            if (len > -1) //can show progress bar
            {
                // Chunks are kept as raw bytes and decoded once at the end, so a multibyte UTF-8
                // character split across two 1024-byte reads still decodes whole; the array is
                // regrown on every read.
                byte[] inputByteArray = new byte[0];
                byte[] downloadedBytes = new byte[1024];

                int totalLen = 0;
                int dataLen = 0;

                while ((dataLen = inputStream.read(downloadedBytes, 0, downloadedBytes.length)) >= 0)
                {
                    byte[] tempByteArray = new byte[inputByteArray.length+dataLen];
                    System.arraycopy(inputByteArray, 0, tempByteArray, 0, inputByteArray.length);
                    System.arraycopy(downloadedBytes, 0, tempByteArray, inputByteArray.length, dataLen);
                    inputByteArray = tempByteArray;
                    totalLen += dataLen;

                    // Truncated percentage of the declared length: with len 2048, the first
                    // 1024-byte chunk reports 50 and the second 100.
                    int progress = (int) (totalLen * (100.0 / len));

                    if (progressCallback!=null)
                        progressCallback.onProgress(progress);
                }

                resultBuffer.append(new String(inputByteArray, 0, inputByteArray.length, StandardCharsets.UTF_8));
            }
            else //cannot show progress so use a simpler method
            {
                // Each line gets a '\n' appended, so the content ends with a newline even if the
                // body did not.
                while ((line = in.readLine()) != null)
                {
                    resultBuffer.append(line).append('\n');
                }
            }

            content = resultBuffer.toString();
            responseCode = urlConnection.getResponseCode();
            in.close();
        }
        catch (SocketException | SocketTimeoutException e) {
            Plog.e("SocketException or SocketTimeoutException");
            Plog.w("Warning : " + e);
        } catch (Exception e) {
            // Reached e.g. when getInputStream throws for a 4xx or 5xx status; the status message
            // becomes the content. If getResponseCode throws here, the IOException escapes to
            // request, which returns null.
            content = urlConnection.getResponseMessage();
            responseCode = urlConnection.getResponseCode();
            Plog.w("Warning : " + e);
        } finally {
            urlConnection.disconnect();
        }

        return new HttpResponse(responseCode, content);
    }

    /**
     * Dispatches on httpMethodType. Returns null for any other method type, or when URL parsing or
     * a helper throws an IOException (MalformedURLException included).
     */
    public static HttpResponse request(String urlString, ApiTypes.HttpMethodType httpMethodType, String postParams, Map<String, String> headerParams, NetworkCoordinatorCallback.Progress progressCallback)
    {
        HttpResponse response = null;

        try
        {
            URL url = new URL(urlString);

            if (httpMethodType == ApiTypes.HttpMethodType.HTTP_POST)
            {
                response = postRequest(postParams, url, headerParams);
            }
            else if (httpMethodType == ApiTypes.HttpMethodType.HTTP_GET)
            {
                response = getRequest(url, headerParams,progressCallback);
            }
        }
        catch (IOException e) { }

        return response;
    }

    /**
     * Downloads an image and decodes it with BitmapFactory. The body is a Bitmap, or null if the
     * request or the decoding failed, with code -1 when no status was read.
     */
    public static HttpResponse fetchBitmap(URL url, Map<String, String> headerParams)
    {
        HttpURLConnection urlConnection = null;

        try
        {
            urlConnection = (HttpURLConnection)url.openConnection();
        }
        catch (IOException e)
        {
            Plog.w("Warning : " + e);
        }

        int responseCode = -1;
        Bitmap bitmap = null;

        try
        {
            urlConnection.setRequestMethod("GET");
            Iterator<Map.Entry<String, String>> it = headerParams.entrySet().iterator();

            while (it.hasNext())
            {
                Map.Entry<String, String> pair = it.next();
                urlConnection.setRequestProperty(pair.getKey(), pair.getValue());
                it.remove();
            }

            InputStream inputStream = urlConnection.getInputStream();

            // HttpURLConnection follows redirects by default, and getURL then reports the final
            // URL; when its host differs from the requested one, the connection is disconnected
            // before the status and image are read.
            if (!url.getHost().equals(urlConnection.getURL().getHost())) {
                urlConnection.disconnect();
            }

            responseCode = urlConnection.getResponseCode();

            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            Plog.w("Warning : " + e);
        } finally {
            urlConnection.disconnect();
        }

        return new HttpResponse(responseCode, bitmap);
    }

    /**
     * Saves the ZIP to an app-private file, then decodes each image entry and stores it as a JPEG
     * under a directory derived from facilityId and the entry name. The body is the list of
     * distinct entry timestamps in seconds, newest first, and the temporary ZIP file is deleted at
     * the end.
     */
    public static HttpResponse downloadThumbnailZip(URL url, Map<String, String> headerParams, int facilityId, NetworkCoordinatorCallback.Progress progressCallback)
    {
        HttpURLConnection urlConnection = null;

        Context context = Injector.findObjectForClass(Context.class);

        // A set, so entries sharing a timestamp contribute it only once.
        Set<Float> thumbnailTimeStamps = new CopyOnWriteArraySet<>();

        try
        {
            urlConnection = (HttpURLConnection)url.openConnection();
        }
        catch (IOException e)
        {
            Plog.w("Warning : " + e);
        }

        int responseCode = -1;
        String fileName = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        ZipInputStream zipInputStream = null;

        try
        {
            // Set up an URL connection.
            urlConnection.setRequestMethod("GET");
            Iterator<Map.Entry<String, String>> it = headerParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                urlConnection.setRequestProperty(pair.getKey(), pair.getValue());
                it.remove();
            }

            // Open the download stream of the ZIP archive
            inputStream = urlConnection.getInputStream();
            long fileSize = urlConnection.getContentLength();

            if (!url.getHost().equals(urlConnection.getURL().getHost())) {
                urlConnection.disconnect();
            }

            responseCode = urlConnection.getResponseCode();

            //Get the zip file name
            String urlStr = url.toString();
            // The temporary file is named after the text following the last '/', e.g.
            // '.../thumbs/abc.zip' gives 'abc.zip'.
            fileName = urlStr.substring(urlStr.lastIndexOf('/') + 1);

            //Open output stream.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            byte[] buffer = new byte[1024];
            long progress=0;
            //Copy contents of the file to local memory.
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                progress = progress + len;

                // Progress is reported only when the length is known: with fileSize 4096, 2048
                // bytes read gives 2048*100/4096 = 50.
                int downloadProgress = fileSize > 0 ? (int)(progress*100/fileSize) : 0;

                if (progressCallback!=null && fileSize > 0)
                    progressCallback.onProgress(downloadProgress);

                outputStream.write(buffer, 0, len);
            }

            // The file must be complete and closed before it is reopened below and read as a ZIP.
            outputStream.flush();
            outputStream.close();
            inputStream.close();

            //Start to parse into images.
            inputStream = context.openFileInput(fileName);
            zipInputStream = new ZipInputStream(inputStream);

            ZipEntry entry = null;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Entry names are split on '_' and '.', so 'abc_1500_2_lobby.jpg' gives
                    // thumbnailsId 'abc', timestamp '1500', floor '2' and name 'lobby'. A name
                    // with no '_' or '.' has no second part; it throws on the next line and ends
                    // the whole parse through the outer catch.
                    String[] splitName = entry.getName().split("[_.]");
                    String thumbnailsId = splitName[0];
                    String timeStampStr = splitName[1];
                    // MIN_VALUE marks a non-numeric timestamp: such an image is still saved, but
                    // its timestamp is not listed.
                    int timeStamp = Integer.MIN_VALUE;
                    try
                    {
                        timeStamp = Integer.parseInt(timeStampStr);
                    } catch (NumberFormatException e) {}

                    String floor = null;
                    // For 'abc_1500.jpg', floor becomes 'jpg' and name stays null, so the image
                    // goes to the fallback 'thumbnail' path.
                    try {floor = splitName[2];} catch (ArrayIndexOutOfBoundsException e) {}

                    String name = null;
                    try {name = splitName[3];} catch (ArrayIndexOutOfBoundsException e) {}

                    // ZipInputStream reads only up to the end of the current entry, so this
                    // decodes just that entry's bytes; an undecodable entry gives null.
                    Bitmap bm = BitmapFactory.decodeStream(zipInputStream);
                    OutputStream fos = null;

                    try {
                        CoreConfiguration coreConfiguration = Injector.findObjectForClass(CoreConfiguration.class);

                        String subFolderName = "";

                        // Images go to a directory named after facilityId only when a facility
                        // configuration exists; otherwise getDir receives the empty string.
                        if (coreConfiguration != null && coreConfiguration.getFacilityConfiguration() != null)
                        {
                            subFolderName = String.valueOf(facilityId);
                        }

                        File facilityThumbnailsFolder = new File(context.getDir(subFolderName, Context.MODE_PRIVATE), thumbnailsId);

                        // Named entries are stored as thumbnailsId/timestamp/floor_name and others
                        // as thumbnailsId/thumbnail/thumbnail, under the getDir directory.
                        File mypath = floor!=null && name!=null ? new File(facilityThumbnailsFolder,timeStampStr) : new File(facilityThumbnailsFolder,"thumbnail");

                        String thumbnailName = floor!=null && name!=null ? floor + "_" + name : "thumbnail";

                        mypath.mkdirs();

                        mypath = new File(mypath, thumbnailName);

                        fos = new FileOutputStream(mypath);
                        // JPEG at quality 90; a null bitmap throws NullPointerException here, and
                        // the catch below swallows it so only that entry is skipped.
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                        fos.close();
                        zipInputStream.closeEntry();
                    }
                    catch (NullPointerException exception)
                    {
                    }
                    finally
                    {
                        closeQuietly(fos);
                    }

                    if (timeStamp != Integer.MIN_VALUE)
                    {
                        // Milliseconds become seconds, e.g. 1500 becomes 1.5.
                        thumbnailTimeStamps.add(timeStamp / 1000.0f);
                    }
                }
            }

            zipInputStream.close();
        } catch (Exception e) {
            Plog.w("Warning : " + e);
        } finally {
            closeQuietly(outputStream);
            closeQuietly(zipInputStream);
            closeQuietly(inputStream);
            urlConnection.disconnect();
        }

        List<Float> thumbnailTimeStampList;
        thumbnailTimeStampList = new ArrayList<>(thumbnailTimeStamps);

        // Sorting ascending and then reversing gives newest first, e.g. {1.5, 3.0} becomes [3.0,
        // 1.5].
        Collections.sort(thumbnailTimeStampList);
        Collections.reverse(thumbnailTimeStampList);

        // fileName is set only once the status has been read, so the temporary file is removed
        // whenever the download got that far.
        if(fileName!=null)
            context.deleteFile(fileName);

        return new HttpResponse(responseCode, thumbnailTimeStampList);
    }

    /**
     * Closes c if it is non-null and ignores IOException, for finally blocks whose streams may
     * already be closed or were never opened.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c == null) return;
        try { c.close(); } catch (IOException e) { }
    }

    /**
     * Concatenates all lines without separators, decoding with the platform default charset, and
     * closes the stream.
     */
    private static String readStream(InputStream is) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuffer response = new StringBuffer();
        while ((line = in.readLine()) != null) {
            response.append(line);
        }

        in.close();

        return response.toString();
    }
}
