/*
 * Exercises the LocalBackup plugin through RunningApp, answering the document picker it starts via
 * Robolectric's activity-result shadow. save and saveBinary open a create-document picker typed
 * JSON or octet-stream and titled with the given name, then overwrite the chosen document with
 * UTF-8 text or decoded Base64 bytes; open reads a chosen document back as text. Oversized or
 * malformed input is rejected before any picker starts, and only one picker may be pending.
 * Cancellation, a missing picker app, invalid UTF-8 and an oversized document each give their own
 * error code.
 */
package com.evrifen.backup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evrifen.app.RunningApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
    /**
     * 52428800 bytes, the limit probed from just above for saved text, decoded bytes and opened
     * documents.
     */
    private static final int MAX_BYTES = 50 * 1024 * 1024;
    private static final String TEXT = "{\"name\":\"Zoë\"}";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final RunningApp app = new RunningApp();

    /** Answers the picker that the plugin started, as the user leaves it, and returns its intent. */
    private Intent answer(int result, Intent data) {
        // Takes the next intent started for a result, so the plugin must already have started its
        // picker.
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(picker, result, data);
        return picker;
    }

    private Intent pick(File document) {
        return answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    }

    private RunningApp.Reply call(String action, Object... args) throws Exception {
        return app.call("LocalBackup", action, args);
    }

    private File document(byte[] content) throws Exception {
        return Files.write(folder.newFile().toPath(), content).toFile();
    }

    @Test
    public void saveWritesTheTextAsUtf8InPlaceOfTheDocument() throws Exception {
        // The document starts longer than TEXT, so the final byte comparison shows the old content
        // was cut off, not partly overwritten.
        File document = document("a longer document held before".getBytes(UTF_8));
        RunningApp.Reply reply = call("save", "backup.json", TEXT);
        Intent picker = pick(document);
        assertEquals("OK", reply.await());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/json", picker.getType());
        assertEquals("backup.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(TEXT.getBytes(UTF_8), Files.readAllBytes(document.toPath()));
    }

    @Test
    public void saveBinaryWritesTheDecodedBytes() throws Exception {
        File document = folder.newFile();
        // The expected bytes 0, 1, 2, -1 are this Base64 text decoded, with -1 as Java's signed
        // form of 0xFF.
        RunningApp.Reply reply = call("saveBinary", "backup.bin", "AAEC/w==");
        assertEquals("application/octet-stream", pick(document).getType());
        assertEquals("OK", reply.await());
        assertArrayEquals(new byte[] {0, 1, 2, -1}, Files.readAllBytes(document.toPath()));
    }

    @Test
    public void openAnswersTheDocumentsText() throws Exception {
        RunningApp.Reply reply = call("open");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(document(TEXT.getBytes(UTF_8))).getAction());
        assertEquals(TEXT, reply.await());
    }

    @Test
    public void inputIsRejectedBeforeAnyPicker() throws Exception {
        assertEquals("error: too_large", call("save", "a.json", "a".repeat(MAX_BYTES + 1)).await());
        // 69905071 is 4 × 17476267 + 3, which decodes to 17476267 × 3 + 2 = 52428803 bytes, three
        // over MAX_BYTES.
        assertEquals("error: too_large", call("saveBinary", "a.bin", "A".repeat(69905071)).await());
        // Three padding characters after one data character cannot form valid Base64.
        assertEquals("error: invalid_base64", call("saveBinary", "a.bin", "A===").await());
        // None of the three rejected calls started a picker.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void onePickerAtATime() throws Exception {
        RunningApp.Reply first = call("open");
        // While the open picker is pending, a second call is refused at once with busy.
        assertEquals("error: busy", call("save", "a.json", "{}").await());
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("error: cancelled", first.await());
        // With activity checks on, Robolectric resolves no activity for the picker intent, so
        // starting it fails and the call answers picker_unavailable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("error: picker_unavailable", call("open").await());
    }

    @Test
    public void unreadableDocumentsFail() throws Exception {
        RunningApp.Reply malformed = call("open");
        // 0xC3 begins a two-byte UTF-8 sequence, but '}' cannot continue it, so the content is not
        // valid UTF-8.
        pick(document(new byte[] {'{', (byte) 0xC3, '}'}));
        assertEquals("error: document_io_failed", malformed.await());
        RunningApp.Reply large = call("open");
        // A document one byte over MAX_BYTES gets the same error as malformed text.
        pick(document(new byte[MAX_BYTES + 1]));
        assertEquals("error: document_io_failed", large.await());
    }
}
