/*
 * Shows simple alert dialogs with a title, a message and one "OK" button, each built with
 * AlertDialog.Builder and shown at once. The overloads differ only in whether the title and
 * message arrive as text or as string resource ids. The two that take only a message use
 * "Velvitia" as the title. None returns the dialog, so callers cannot dismiss or restyle it later.
 */
package com.velvitia.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A class that contains utility methods to show alert dialog.
 */
public final class DialogUtil2 {

    public static void showMessage(Context context, int messageId) {
        // The int message is passed on to the (Context, String, int) overload, so the Builder
        // resolves it as a string resource.
        showMessage(context, "Velvitia", messageId);
    }

    public static void showMessage(Context context, String message) {
        showMessage(context, "Velvitia", message);
    }

    public static void showMessage(Context context, String title, String message) {
        // The check only writes a debug log. It does not return, so the Builder is still given the
        // context.
        if (null == context) {
            Logger.debug("[Util.DialogUtil] context is null");
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /**
     * The given listener runs when OK is tapped, and the dialog then closes. No other button is
     * offered.
     */
    public static void showMessage(Context context, int titleId, int messageId, DialogInterface.OnClickListener listener) {
        if (null == context) {
            Logger.debug("[Util.DialogUtil] context is null");
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton("OK", listener).show();
    }

    public static void showMessage(Context context, int titleId, String message) {
        if (null == context) {
            Logger.debug("[Util.DialogUtil] context is null");
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    public static void showMessage(Context context, String title, int messageId) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(messageId)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Both ids are looked up as string resources by the Builder. An id that names no string makes
     * the lookup throw Resources.NotFoundException.
     */
    public static void showMessage(Context context, int titleId, int messageId) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton("OK", null).show();
    }

    /**
     * The context must be an Activity. When OK is tapped it is cast to Activity and finish() is
     * called, so any other Context type throws ClassCastException at that point.
     */
    public static void showMessageThenFinish(final Context context, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                }).show();
    }
}
