/*
 * Covers the Cordova activity with a full-screen image when the plugin starts, and keeps it until
 * the web side calls "ready" and the WebView has painted. A 90-second timer shows a non-cancelable
 * dialog offering to recreate or finish the activity. Cordova's "onReceivedError" message fires
 * that dialog at once. All view, dialog and timer work goes through one main-looper Handler.
 * removeArtwork cancels the timer, dismisses any dialog and nulls artwork, which later calls read
 * as already removed.
 */
package com.evrifen.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;

public final class LaunchArtwork extends CordovaPlugin {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView artwork;
    /**
     * This is a single Runnable instance, so postDelayed, post and removeCallbacks all refer to
     * the same object; a fresh method reference at each call would be a different object that
     * removeCallbacks could not match.
     */
    private final Runnable timeout = this::showStartupFailure;
    private AlertDialog failureDialog;

    @Override
    protected void pluginInitialize() {
        artwork = new ImageView(cordova.getActivity());
        artwork.setBackgroundColor(Color.WHITE);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artwork.setImageResource(R.drawable.screen);
        // Clickable so touches are consumed by the image instead of reaching the WebView beneath
        // it.
        artwork.setClickable(true);
        artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cordova.getActivity().addContentView(artwork, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        handler.postDelayed(timeout, 90_000L);
        LOG.d("LaunchArtwork", "shown");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) {
        if (!"ready".equals(action)) return false;
        handler.post(() -> {
            if (artwork == null) {
                callback.success();
                return;
            }
            ((WebView) webView.getView()).postVisualStateCallback(0, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long requestId) {
                    removeArtwork();
                    callback.success();
                }
            });
        });
        return true;
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onReceivedError".equals(id)) handler.post(timeout);
        return null;
    }

    private void showStartupFailure() {
        // The timeout and the error message can both fire, so this returns early when the artwork
        // is gone, a dialog is already showing, or the activity is closing.
        if (artwork == null || failureDialog != null || cordova.getActivity().isFinishing()) return;
        boolean zh = "zh".equals(Locale.getDefault().getLanguage());
        failureDialog = new AlertDialog.Builder(cordova.getActivity())
            .setTitle(zh ? "启动尚未完成" : "Startup has not completed")
            .setMessage(zh
                ? "请检查网络连接后重试。已保存的本地数据不会被删除。"
                : "Check your connection and try again. Your saved local data will be kept.")
            .setCancelable(false)
            .setPositiveButton(zh ? "重试" : "Retry", (dialog, which) -> cordova.getActivity().recreate())
            .setNegativeButton(zh ? "退出" : "Exit", (dialog, which) -> cordova.getActivity().finish())
            .show();
        LOG.d("LaunchArtwork", "startup failure dialog shown");
    }

    private void removeArtwork() {
        handler.removeCallbacks(timeout);
        if (failureDialog != null) {
            failureDialog.dismiss();
            failureDialog = null;
        }
        if (artwork == null) return;
        if (artwork.getParent() instanceof ViewGroup) ((ViewGroup) artwork.getParent()).removeView(artwork);
        artwork.setImageDrawable(null);
        artwork = null;
        LOG.d("LaunchArtwork", "removed after business screen paint");
    }

    @Override
    public void onDestroy() {
        // Drops the pending timeout and any queued ready work before removeArtwork detaches the
        // view and dismisses the dialog.
        handler.removeCallbacksAndMessages(null);
        removeArtwork();
    }
}
