/*
 * Runs the launcher screen over the static state in VideoPromptsState. onCreate binds the views,
 * gives the state the application context, restores the saved state at most once per process, and
 * registers show as the listener the state posts to the main thread after each change. show copies
 * what it needs under the class lock, then redraws the status line and one row per kept ticket
 * outside it.
 */
package dev.norrilia.agileboard;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

/**
 * The launcher screen: records a voice note, sends it to the board or keeps
 * it as a ticket, and lists the kept tickets to send or delete.
 */
public class VideoPromptsActivity extends Activity {

    /** The saved state is read back once per process, not on every new screen. */
    private static boolean restored;

    private EditText board;
    private Button record;
    private EditText note;
    private TextView status;
    private LinearLayout tickets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_prompts);
        board = findViewById(R.id.board);
        record = findViewById(R.id.record);
        note = findViewById(R.id.note);
        status = findViewById(R.id.status);
        tickets = findViewById(R.id.tickets);

        // The application context outlives this screen, so the static field does not hold on to a
        // destroyed activity; persist writes nothing until this is set.
        VideoPromptsState.app = getApplicationContext();
        // The flag is static, so a screen created again in the same process, such as after a
        // rotation, keeps the live state instead of rereading the file over it.
        if (!restored) {
            restored = true;
            VideoPromptsLocal.restore(this);
        }
        VideoPromptsState.listener = this::show;

        // The same button stops a running recording, starts one when audio permission is held, and
        // otherwise asks for it; a grant is handled in onRequestPermissionsResult.
        record.setOnClickListener(v -> {
            if (VideoPromptsVoice.recording()) {
                VideoPromptsVoice.stop(getApplicationContext());
            } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                VideoPromptsVoice.start(getApplicationContext());
            } else {
                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
            }
        });
        findViewById(R.id.send).setOnClickListener(v ->
                VideoPromptsUpload.start(address(), cookie(), note.getText().toString()));
        findViewById(R.id.keep).setOnClickListener(v ->
                VideoPromptsTickets.keep(this, UUID.randomUUID().toString()));
        // Draws once now, since show otherwise runs only after a state change.
        show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The results array can be empty when the request is cut short; only the first entry is
        // checked because only one permission is asked for, and the request code is not looked at.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            VideoPromptsVoice.start(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        // Changes posted after this find no listener and skip the redraw.
        VideoPromptsState.listener = null;
        super.onDestroy();
    }

    /** The board's base URL, as the user typed it. */
    private String address() {
        return board.getText().toString().trim();
    }

    /** The board's session cookie for that address, or null. */
    private String cookie() {
        return CookieManager.getInstance().getCookie(address());
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        String sendingId;
        String sending;
        // Every field is read under the lock so the status line reflects one consistent moment,
        // while the view work below stays outside it.
        synchronized (VideoPromptsState.class) {
            text.append(VideoPromptsState.phase);
            if (VideoPromptsState.error != null) text.append(": ").append(VideoPromptsState.error);
            if ("uploading".equals(VideoPromptsState.phase)) {
                // A progress of 0.437 is shown as 44%.
                text.append(' ').append(Math.round(VideoPromptsState.progress * 100)).append('%');
            }
            if (VideoPromptsState.transcribing) text.append("\nTranscribing…");
            // A transcript takes the place of the note explaining its absence.
            if (VideoPromptsState.transcript != null) {
                text.append('\n').append(VideoPromptsState.transcript);
            } else if (VideoPromptsState.transcriptNote != null) {
                text.append('\n').append(VideoPromptsState.transcriptNote);
            }
            if (VideoPromptsState.sessionUrl != null) text.append('\n').append(VideoPromptsState.sessionUrl);
            sendingId = VideoPromptsState.sendingId;
            // Built for the ticket being sent: a phase of uploading at 0.5 with no error gives a
            // space, then uploading 50%.
            sending = " " + VideoPromptsState.sendingPhase + " "
                    + Math.round(VideoPromptsState.sendingProgress * 100) + "%"
                    + (VideoPromptsState.sendingError != null ? ": " + VideoPromptsState.sendingError : "");
        }
        record.setText(VideoPromptsVoice.recording() ? "Stop" : "Record");
        status.setText(text);

        // Rows are rebuilt from scratch on every change, not updated in place.
        tickets.removeAllViews();
        for (String id : VideoPromptsTickets.localIds(this)) {
            // Whole seconds by integer division: 61000 ms is 61 s, shown as 1:01; Locale.ROOT
            // keeps the digits the same whatever the device locale.
            long seconds = VideoPromptsTickets.durationMs(this, id) / 1000;
            TextView label = new TextView(this);
            label.setText(String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
                    + (id.equals(sendingId) ? sending : ""));
            Button send = new Button(this);
            send.setText("Send");
            send.setOnClickListener(v -> VideoPromptsUpload.sendTicket(this, address(), cookie(), id));
            Button delete = new Button(this);
            delete.setText("Delete");
            delete.setOnClickListener(v -> VideoPromptsTickets.remove(this, id));
            LinearLayout row = new LinearLayout(this);
            row.addView(label);
            row.addView(send);
            row.addView(delete);
            tickets.addView(row);
        }
    }
}
