/*
 * Uploads a finished recording, or a kept ticket, to the board over HTTP in one-megabyte parts and
 * then asks the board to send it, reporting progress and outcome through the static fields of
 * VideoPromptsState. start checks the phase under the VideoPromptsState class lock and hands the
 * work to a background thread running run. sendTicket first asks for the send and uploads parts
 * only when the board answers 409. Both paths read each file by seeking to part offsets and pass
 * each part to putPart, which retries through request. Both finish with a JSON POST listing each
 * piece's part count and byte size.
 */
package dev.norrilia.agileboard;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Streams a kept recording to the board in fixed-size parts and sends
 * kept tickets.
 */
final class VideoPromptsUpload {

    /**
     * Size of each uploaded part, 1,048,576 bytes. Part counts round up, so a 2,500,000-byte file
     * gives (2,500,000 + 1,048,575) / 1,048,576 = 3 parts.
     */
    static final int PART_BYTES = 1 << 20;

    private VideoPromptsUpload() {}

    /**
     * Sends the kept recording on a background thread. Only a recorded or
     * failed recording is sent; anything else is ignored.
     */
    static void start(String baseUrl, String cookie, String note) {
        // The phase check and the switch to uploading happen under one class lock, so of two quick
        // calls to start only the first passes and the second sees uploading and returns.
        synchronized (VideoPromptsState.class) {
            String phase = VideoPromptsState.phase;
            if (!"recorded".equals(phase) && !"failed".equals(phase)) return;
            boolean missing = VideoPromptsState.files.isEmpty();
            // Every piece must still be on disk, and an empty list counts as missing too.
            for (File piece : VideoPromptsState.files) if (!piece.exists()) missing = true;
            if (missing) {
                VideoPromptsState.set("failed", "The recording is gone; record again.");
                return;
            }
            VideoPromptsState.progress = 0;
            VideoPromptsState.note = note;
            VideoPromptsState.set("uploading", null);
        }
        // The thread starts after the lock is released, so the network work happens outside it.
        new Thread(() -> run(baseUrl, cookie, note), "video-prompts-upload").start();
    }

    private static void run(String baseUrl, String cookie, String note) {
        // Works on a copy, so the loop sees a fixed list even if VideoPromptsState.files is
        // replaced meanwhile.
        List<File> files = new ArrayList<>(VideoPromptsState.files);
        int totalParts = 0;
        for (File f : files) {
            // Counted before any upload so that progress has a fixed denominator.
            totalParts += (int) ((f.length() + PART_BYTES - 1) / PART_BYTES);
        }
        try {
            JSONArray descriptors = new JSONArray();

            // Reuse the previous upload id when all its pieces were already
            // uploaded; otherwise upload everything under a new id.
            String sessionId = VideoPromptsState.uploadedId;
            // Uploads are skipped only when an earlier run finished every part under uploadedId
            // for the same number of pieces. A send that failed after its parts went up is then
            // retried with just the final POST.
            boolean uploadAll = sessionId == null
                    || VideoPromptsState.uploadedPieces != files.size();
            if (uploadAll) sessionId = UUID.randomUUID().toString();

            byte[] buffer = new byte[PART_BYTES];
            int done = 0;
            for (int piece = 0; piece < files.size(); piece++) {
                File file = files.get(piece);
                long size = file.length();
                int parts = (int) ((size + PART_BYTES - 1) / PART_BYTES);
                if (uploadAll) {
                    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                        for (int part = 0; part < parts; part++) {
                            // the last part is only as long as what is left of the file
                            long offset = (long) part * PART_BYTES;
                            // For the 2,500,000-byte file, the third part starts at 2,097,152 and
                            // reads 402,848 bytes.
                            int read = (int) Math.min(PART_BYTES, size - offset);
                            // Seeking before each read keeps every part at its exact offset.
                            // readFully throws if the file has become shorter than the size read
                            // above.
                            in.seek(offset);
                            in.readFully(buffer, 0, read);
                            putPart(baseUrl, cookie, sessionId, piece, part, buffer, read);
                            done++;
                            // The +1 leaves the last slice for the final send. With 3 parts,
                            // progress goes 1/4, 2/4, 3/4 and reaches 1 only after the board
                            // answers sent.
                            VideoPromptsState.progress = (double) done / (totalParts + 1);
                            VideoPromptsState.changed();
                        }
                    }
                }
                // A descriptor is added for each piece whether or not its parts were uploaded in
                // this run, in the same order as the part uploads.
                JSONObject descriptor = new JSONObject();
                descriptor.put("parts", parts);
                descriptor.put("bytes", size);
                descriptors.put(descriptor);
            }
            // The id is recorded only after every part went up, which is what lets a later run
            // skip the uploads.
            synchronized (VideoPromptsState.class) {
                VideoPromptsState.uploadedId = sessionId;
                VideoPromptsState.uploadedPieces = files.size();
            }

            JSONObject send = new JSONObject();
            send.put("pieces", descriptors);
            send.put("durationMs", VideoPromptsState.durationMs);
            send.put("note", note);
            Response answer = request(baseUrl + "/api/video-prompts/" + sessionId + "/send", "POST", cookie,
                    "application/json", send.toString().getBytes(StandardCharsets.UTF_8), -1);
            JSONObject json = new JSONObject(answer.body);
            String status = json.optString("status");
            // Both an HTTP 200 and a status of sent are needed. Otherwise the board's error text
            // is shown, or the code if it gave none.
            if (answer.code != 200 || !"sent".equals(status)) {
                VideoPromptsState.set("failed", json.optString("error", "The board answered " + answer.code));
                return;
            }
            // isNull is checked first, so a JSON null is stored as a Java null.
            VideoPromptsState.sessionUrl = json.isNull("sessionUrl") ? null : json.optString("sessionUrl");
            VideoPromptsState.progress = 1;
            VideoPromptsState.set("sent", null);
        } catch (Exception error) {
            // network and JSON errors alike end the send as failed
            VideoPromptsState.set("failed", "Could not send: " + error.getMessage());
        }
    }

    /**
     * Sends one kept ticket. The board is asked to send it first; if it
     * answers 409 the parts are uploaded and the send is asked again.
     */
    static void sendTicket(Context context, String baseUrl, String cookie, String id) {
        // The piece list and, further down, the duration are read on the calling thread; only the
        // network work runs on the new thread.
        List<File> pieces = VideoPromptsTickets.files(context, id);
        synchronized (VideoPromptsState.class) {
            // Only one ticket send runs at a time. Any ticket still uploading blocks a new call,
            // whatever its id, while a finished or failed one is replaced.
            if (VideoPromptsState.sendingId != null
                    && "uploading".equals(VideoPromptsState.sendingPhase)) return;
            VideoPromptsState.sendingId = id;
            VideoPromptsState.sendingProgress = 0;
            VideoPromptsState.sendingPhase = "uploading";
            VideoPromptsState.sendingError = null;
        }
        VideoPromptsState.changed();
        // With no pieces the send fails at once, after listeners have already been told of the
        // uploading phase.
        if (pieces.isEmpty()) {
            ticketDone("failed", "The recording is not on this phone.");
            return;
        }
        long durationMs = VideoPromptsTickets.durationMs(context, id);
        new Thread(() -> {
            try {
                JSONArray descriptors = new JSONArray();
                for (File f : pieces) {
                    JSONObject d = new JSONObject();
                    // Same round-up as the upload loop below, but an empty file is still described
                    // as one part.
                    d.put("parts", Math.max(1L, (f.length() + PART_BYTES - 1) / PART_BYTES));
                    d.put("bytes", f.length());
                    descriptors.put(d);
                }
                JSONObject body = new JSONObject();
                body.put("pieces", descriptors);
                body.put("durationMs", durationMs);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                String url = baseUrl + "/api/video-prompts/tickets/" + id + "/send";
                // The first POST offers the descriptors alone. The board either sends from parts
                // it already holds or answers 409.
                Response answer = request(url, "POST", cookie, "application/json", bytes, -1);
                // 409: the board does not have the parts; upload them and send again.
                if (answer.code == 409) {
                    int totalParts = 0;
                    for (File f : pieces) totalParts += (int) ((f.length() + PART_BYTES - 1) / PART_BYTES);
                    byte[] buffer = new byte[PART_BYTES];
                    int done = 0;
                    for (int piece = 0; piece < pieces.size(); piece++) {
                        File file = pieces.get(piece);
                        long size = file.length();
                        int parts = (int) ((size + PART_BYTES - 1) / PART_BYTES);
                        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                            for (int part = 0; part < parts; part++) {
                                long offset = (long) part * PART_BYTES;
                                int read = (int) Math.min(PART_BYTES, size - offset);
                                in.seek(offset);
                                in.readFully(buffer, 0, read);
                                // Parts go under the ticket id, which is also the id in the send
                                // URL.
                                putPart(baseUrl, cookie, id, piece, part, buffer, read);
                                done++;
                                VideoPromptsState.sendingProgress = (double) done / (totalParts + 1);
                                VideoPromptsState.changed();
                            }
                        }
                    }
                    // The same body is posted again. Its answer, like any first answer other than
                    // 409, falls through to the checks below.
                    answer = request(url, "POST", cookie, "application/json", bytes, -1);
                }
                // A 401 is handled before parsing, so the sign-in message replaces whatever body
                // came back.
                if (answer.code == 401) {
                    ticketDone("failed", "Signed out of the board: open the board and sign in again.");
                    return;
                }
                JSONObject json = new JSONObject(answer.body);
                if (answer.code == 200 && "sent".equals(json.optString("status"))) {
                    ticketDone("done", null);
                } else {
                    ticketDone("failed", json.optString("error", "The board answered " + answer.code));
                }
            } catch (Exception error) {
                ticketDone("failed", "Could not send: " + error.getMessage());
            }
        }, "video-prompts-ticket").start();
    }

    /**
     * Progress is set to 1 only on success. On failure it stays at the last part reached.
     */
    private static void ticketDone(String phase, String error) {
        synchronized (VideoPromptsState.class) {
            VideoPromptsState.sendingPhase = phase;
            VideoPromptsState.sendingError = error;
            if ("done".equals(phase)) VideoPromptsState.sendingProgress = 1;
        }
        VideoPromptsState.changed();
    }

    private static void putPart(String baseUrl, String cookie, String sessionId, int piece,
                                int part, byte[] buffer, int length) throws IOException {
        // Up to three tries with a growing pause; a signed-out answer is not retried.
        IOException last = null;
        // Pauses are 1.5 s, 3 s and 4.5 s, and the last one is also taken before the final
        // exception is thrown. Any answer other than 200 or 401, and any other IOException, is
        // retried.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                String url = baseUrl + "/api/video-prompts/" + sessionId
                        + "/pieces/" + piece + "/parts/" + part;
                Response answer = request(url, "PUT", cookie, "application/octet-stream", buffer, length);
                if (answer.code == 200) return;
                // This exception lands in the catch below, which rethrows it at once because of
                // its signed out prefix.
                if (answer.code == 401) throw new IOException("signed out of the board; open the board and sign in again");
                last = new IOException("piece " + (piece + 1) + " part " + part + " answered " + answer.code);
            } catch (IOException error) {
                last = error;
                if (error.getMessage() != null && error.getMessage().startsWith("signed out")) throw error;
            }
            // An interrupt does not end the retries: the flag is restored, and later pauses end at
            // once because the flag stays set.
            try { Thread.sleep(1500L * (attempt + 1)); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        // last is set on every path that reaches here, so the third failure's exception is thrown.
        throw last;
    }

    /**
     * One request over HttpURLConnection. A negative body length sends the
     * whole body; an empty answer is read as "{}".
     */
    private static Response request(String url, String method, String cookie,
                                    String contentType, byte[] body, int bodyLength) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(60_000);
            // Every request, PUT or POST, writes a body, so output is always enabled.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // putPart passes the bytes read, so only the filled start of the shared buffer is
            // sent. JSON bodies pass -1 and send the whole array.
            int outLength = bodyLength < 0 ? body.length : bodyLength;
            // Fixed-length streaming sends the Content-Length up front instead of buffering the
            // body in memory.
            connection.setFixedLengthStreamingMode(outLength);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body, 0, outLength);
            }
            int code = connection.getResponseCode();
            // Answers of 400 and up are read from the error stream, which may be null. The body is
            // still read so the board's error JSON can be shown.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] chunk = new byte[8 * 1024];
                    int n;
                    while ((n = in.read(chunk)) > 0) raw.write(chunk, 0, n);
                } finally {
                    in.close();
                }
            }
            String text = raw.toString("UTF-8");
            // An empty answer becomes {} so callers can build a JSONObject without a parse error
            // and fall back to their own messages.
            return new Response(code, text.isEmpty() ? "{}" : text);
        } finally {
            // disconnect runs even when writing or reading throws.
            connection.disconnect();
        }
    }

    /**
     * Status code and whole answer body of one request.
     */
    private static final class Response {
        final int code;
        final String body;
        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }
}
