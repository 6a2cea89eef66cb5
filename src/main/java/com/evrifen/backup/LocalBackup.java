/*
 * Cordova plugin that writes a string or base64-decoded bytes to a user-picked document, or reads
 * a picked document back as strict UTF-8 text. execute validates the input, stores the callback
 * and bytes in pending and pendingBytes, then opens a Storage Access Framework picker on the UI
 * thread. onActivityResult does the I/O on Cordova's thread pool. finish clears both fields and
 * answers the callback. Only one request may be in flight; others get "busy", and methods touching
 * the shared fields are synchronized.
 */
package com.evrifen.backup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Saves and opens documents through the Storage Access Framework pickers. */
public class LocalBackup extends CordovaPlugin {
    /**
     * The request codes tell the two picker kinds apart in onActivityResult; MAX_BYTES,
     * 52,428,800, caps both saved and read content.
     */
    private static final int SAVE = 8101, OPEN = 8102, MAX_BYTES = 50 * 1024 * 1024;
    private CallbackContext pending;
    private byte[] pendingBytes;

    @Override public synchronized boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        if (!"save".equals(action) && !"saveBinary".equals(action) && !"open".equals(action)) return false;
        if (pending != null) { callback.error("busy"); return true; }
        boolean binary = "saveBinary".equals(action);
        boolean save = "save".equals(action) || binary;
        String fileName = save ? args.getString(0) : "";
        byte[] bytes = null;
        if (save) {
            String text = args.getString(1);
            // Reject oversized input before decoding it
            if (text.length() > 69905070L) { callback.error("too_large"); return true; }
            try {
                bytes = binary ? Base64.decode(text, Base64.DEFAULT) : text.getBytes(StandardCharsets.UTF_8);
            } catch (IllegalArgumentException invalid) { callback.error("invalid_base64"); return true; }
        }
        // Checked again after encoding, since UTF-8 can grow text: 30,000,000 three-byte
        // characters pass the length check yet give 90,000,000 bytes.
        if (save && bytes.length > MAX_BYTES) { callback.error("too_large"); return true; }
        // Set while holding the lock, so a second execute that arrives before the picker opens
        // already sees busy.
        pending = callback; pendingBytes = bytes;
        cordova.getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(save ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(save ? (binary ? "application/octet-stream" : "application/json") : "*/*");
                if (save) intent.putExtra(Intent.EXTRA_TITLE, fileName);
                cordova.startActivityForResult(LocalBackup.this, intent, save ? SAVE : OPEN);
            } catch (Exception unavailable) { finish("picker_unavailable", null); }
        });
        return true;
    }

    private synchronized void finish(String error, String data) {
        // State is taken and cleared before answering, so a repeated finish finds nothing and
        // returns.
        CallbackContext callback = pending; pending = null; pendingBytes = null;
        if (callback == null) return;
        if (error != null) callback.error(error); else if (data == null) callback.success(); else callback.success(data);
    }

    @Override public synchronized void onActivityResult(int request, int result, Intent data) {
        if ((request != SAVE && request != OPEN) || pending == null) return;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) { finish("cancelled", null); return; }
        // Copied to a local before the hand-off, so the worker never reads the shared field
        // outside the lock.
        final Uri uri = data.getData(); final byte[] output = pendingBytes;
        cordova.getThreadPool().execute(() -> {
            String error = null;
            String value = null;
            try {
                if (request == SAVE) {
                    // "wt" truncates an existing document, so shorter content leaves no old bytes
                    // at the end.
                    try (OutputStream stream = cordova.getActivity().getContentResolver().openOutputStream(uri, "wt")) {
                        if (stream == null) throw new IOException();
                        stream.write(output);
                        stream.flush();
                    }
                } else {
                    try (InputStream stream = cordova.getActivity().getContentResolver().openInputStream(uri);
                         ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
                        if (stream == null) throw new IOException();
                        byte[] block = new byte[8192]; int read;
                        while ((read = stream.read(block)) != -1) {
                            // The running total is checked before each append, so reading fails as
                            // soon as content would pass MAX_BYTES instead of buffering the whole
                            // file.
                            if (collected.size() + read > MAX_BYTES) throw new IOException();
                            collected.write(block, 0, read);
                        }
                        // REPORT makes malformed byte sequences throw instead of being replaced,
                        // so a non-UTF-8 file ends as document_io_failed.
                        value = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(collected.toByteArray()))
                            .toString();
                    }
                }
            } catch (Exception failed) { value = null; error = "document_io_failed"; }
            finish(error, value);
        });
    }
}
