/*
 * Uploads a file to the IDACall servlet in a hand-built multipart form and reads it back with the
 * downloadFile and viewFile operations, checking the bytes, the content-disposition header and the
 * file metadata in the answer. upload posts one add operation together with the file part.
 * download posts an operation whose criteria name the record id and the binary field; it returns
 * the raw body and hands back the connection through a one-element array. Other tests cover a
 * failed download and the upload size limit, which is read from the global Config and restored
 * afterwards.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;
import com.belvenix.base.Config;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSourceManager;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class FileTransferTest {

    /** Posts an add with a file in the binary field "file" as the client's upload form does; answers the page. */
    private static String upload(String name, String fileName, byte[] content) throws Exception {
        // The nanosecond clock makes the boundary differ between uploads; the parts are the
        // _transaction field, then the file, then the closing boundary with its two trailing
        // dashes.
        String boundary = "----upload" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The Java literal "C:\\\\fakepath\\\\" puts C:\\fakepath\\ into the JSON text, which JSON
        // decodes to C:\fakepath\ followed by the file name.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"_transaction\"\r\n\r\n"
                + WebApp.json(WebApp.operation("item", "add", null,
                        "\"values\":{\"name\":\"" + name + "\",\"file\":\"C:\\\\fakepath\\\\" + fileName + "\"}"))
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        // The file bytes are written without any text conversion, so 200, 255 and the CR LF pair
        // in CONTENT reach the server exactly as given.
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return WebApp.post("/belvenix/IDACall?isc_rpc=1&isc_v=1&isc_tnum=2", "multipart/form-data; boundary=" + boundary,
                body.toByteArray());
    }

    /**
     * id is pasted into the JSON as given, so a caller passes a number as text or a quoted JSON
     * string; the file name also ends the request path.
     */
    private static byte[] download(String operationType, Object id, String fileName, HttpURLConnection[] connection) throws Exception {
        String transaction = WebApp.json(WebApp.operation("item", operationType, null, "\"criteria\":{\"id\":" + id
                + ",\"download_fieldname\":\"file\",\"download_filename\":\"" + fileName + "\"}"));
        return WebApp.request("/belvenix/IDACall/" + fileName + "?isc_rpc=1&isc_v=1&isc_tnum=3", "application/x-www-form-urlencoded",
                ("_transaction=" + URLEncoder.encode(transaction, "UTF-8")).getBytes("UTF-8"), connection);
    }

    private static String id(String answer) {
        // Takes the first unsigned integer after "id": in the answer and fails the test if there
        // is none.
        Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(answer);
        assertTrue(answer, m.find());
        return m.group(1);
    }

    /**
     * Nine bytes that mix a zero, values above 127 and a CR LF pair, so any decoding or line-end
     * change on the way would make the arrays differ.
     */
    private static final byte[] CONTENT = {0, 1, 2, (byte) 200, (byte) 255, 'o', 'k', '\r', '\n'};

    @Test
    public void uploadHandsTheDmiTheFileAndDownloadAndViewAnswerItsBytes() throws Exception {
        String answer = upload("Uploaded item", "notes.txt", CONTENT);
        // file_filesize must equal CONTENT.length, 9, and the creation date appears as a new Date(
        // literal.
        assertTrue(answer, answer.contains("\"status\":0") && answer.contains("\"file_filename\":\"notes.txt\"")
                && answer.contains("\"file_filesize\":" + CONTENT.length) && answer.contains("\"file_date_created\":new Date("));
        String id = id(answer);

        HttpURLConnection[] connection = new HttpURLConnection[1];
        assertArrayEquals(CONTENT, download("downloadFile", id, "notes.txt", connection));
        // downloadFile answers an attachment and viewFile, below, answers inline; both name the
        // file given as download_filename.
        assertEquals("attachment; fileName=notes.txt", connection[0].getHeaderField("content-disposition"));
        assertTrue(connection[0].getContentType(), connection[0].getContentType().startsWith("text/plain"));

        assertArrayEquals(CONTENT, download("viewFile", id, "notes.txt", connection));
        assertEquals("inline; fileName=notes.txt", connection[0].getHeaderField("content-disposition"));

        // a file stored by the server has no size entry
        Map values = new HashMap();
        values.put("name", "Stored by the server");
        values.put("file", CONTENT);
        // Added directly through the DataSource with the bytes as the value, without any upload;
        // downloading it under another name must still give the same bytes.
        DataSourceManager.getDataSource("item", null).add(values);
        id = id(WebApp.transaction(WebApp.json(WebApp.operation("item", "fetch", null, "\"criteria\":{\"name\":\"Stored by the server\"}"))));
        assertArrayEquals(CONTENT, download("downloadFile", id, "stored.bin", connection));
    }

    @Test
    public void failingDownloadAnswersErrorsTxtWithTheMessage() throws Exception {
        HttpURLConnection[] connection = new HttpURLConnection[1];
        // The id is a JSON string that matches no record, so the download fails and the message
        // becomes the body of an errors.txt attachment.
        byte[] body = download("downloadFile", "\"Ωmega 987654\"", "gone.txt", connection);
        assertEquals("attachment; fileName=errors.txt", connection[0].getHeaderField("content-disposition"));
        assertEquals("No item with id Ωmega 987654", new String(body, "UTF-8"));
        // Length is counted in bytes: the message has 28 characters, but Ω takes two bytes in
        // UTF-8, so both values must be 29.
        assertEquals(body.length, connection[0].getContentLength());
    }

    @Test
    public void uploadSizeLimitComparesTheFileItself() throws Exception {
        // The global Config is shared with other tests, so the old limit is kept here and put back
        // in the finally block even when an upload throws.
        Config config = Config.getGlobal();
        Object limit = config.get("DSRequest.maxUploadFileSize");
        String unset, small, answer;
        try {
            // with no limit configured any size passes
            config.remove("DSRequest.maxUploadFileSize");
            unset = upload("Unlimited item", "any.bin", new byte[3000]);
            config.put("DSRequest.maxUploadFileSize", "2048");
            // the whole request is longer than the limit, the file is not
            small = upload("Small item", "small.bin", new byte[1800]);
            // 3000 bytes exceed the 2048 limit; the message shows 3000 / 1024, about 2.93, as 2.9
            // KB and 2048 as 2.0 KB.
            answer = upload("Oversize item", "big.bin", new byte[3000]);
        } finally {
            config.put("DSRequest.maxUploadFileSize", limit);
        }
        assertTrue(unset, unset.contains("\"status\":0") && unset.contains("\"file_filesize\":3000"));
        assertTrue(small, small.contains("\"status\":0") && small.contains("\"file_filesize\":1800"));
        assertTrue(answer, answer.contains("\"status\":" + DSResponse.STATUS_VALIDATION_ERROR)
                && answer.contains("\"errors\":[{\"file\":{\"errorMessage\":\"Size of 'big.bin' (2.9 KB)")
                && answer.contains("exceeded maximum allowed file size of 2.0 KB"));
        // The rejected add must have stored nothing: a fetch by its name finds zero rows.
        String fetched = WebApp.transaction(WebApp.json(WebApp.operation("item", "fetch", null,
                "\"criteria\":{\"name\":\"Oversize item\"}")));
        assertTrue(fetched, fetched.contains("\"totalRows\":0"));
    }
}
