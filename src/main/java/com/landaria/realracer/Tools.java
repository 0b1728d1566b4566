/*
 * Static helpers shared across the app's activities. The dialog builders inflate a layout and fill
 * or hide its title, message and buttons. They show the dialog and return it, or return a small
 * wrapper for progress updates. After a button press or a cancel, each one calls hideSystemUI when
 * the host activity is an RRBaseActivity. The other helpers handle bracket-tagged text,
 * conversions between strings and numbers or booleans, device facts, and copying raw resources and
 * assets into files.
 */
package com.landaria.realracer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class Tools {

    private static final String TAG = Tools.class.getSimpleName();

    // ---------------------------------------------------------------------------------------------
    public static Dialog drawCustomButtonDialog(final Activity context, CharSequence title, CharSequence message,
                                                CharSequence primaryButtonText, final Runnable firstButtonCallback,
                                                CharSequence secondaryButtonText, final Runnable secondButtonCallback) {
        // Callers must pass an Activity, not an application context, so the dialog has a window to
        // attach to.
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_alert, null);

        TextView tvTitle = dialogView.findViewById(R.id.alert_tv_title);
        TextView tvMessage = dialogView.findViewById(R.id.alert_tv_message);
        // Lets clickable spans inside the message, such as links, respond to taps.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        if (title == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        if (message == null) {
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setText(message);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.WrapEverythingDialog);
        builder.setView(dialogView);
        // Back presses and outside taps do not close it, so only the buttons do; if both button
        // texts are null, the caller must dismiss the returned dialog itself.
        builder.setCancelable(false);

        // Created before the listeners are wired so that each listener can capture the final
        // dialog and dismiss it.
        final AlertDialog dialog = builder.create();

        Button btnPrimary = dialogView.findViewById(R.id.alert_button_primary);
        Button btnTertiary = dialogView.findViewById(R.id.alert_button_support);

        if (primaryButtonText != null) {
            btnPrimary.setText(primaryButtonText);
            btnPrimary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs before the dismiss, so it still sees the dialog on screen.
                    if (firstButtonCallback != null) {
                        firstButtonCallback.run();
                    }
                    dialog.dismiss();
                    // Dismissing can bring back the system bars, so immersive mode is restored
                    // after every button press.
                    if (context instanceof RRBaseActivity) {
                        ((RRBaseActivity) context).hideSystemUI();
                    }
                }
            });
        } else {
            btnPrimary.setVisibility(View.GONE);
        }

        if (secondaryButtonText != null) {
            btnTertiary.setText(secondaryButtonText);
            btnTertiary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (secondButtonCallback != null) {
                        secondButtonCallback.run();
                    }
                    dialog.dismiss();
                    if (context instanceof RRBaseActivity) {
                        ((RRBaseActivity) context).hideSystemUI();
                    }
                }
            });
        } else {
            btnTertiary.setVisibility(View.GONE);
        }

        dialog.show();
        return dialog;
    }

    // ---------------------------------------------------------------------------------------------
    public static Dialog drawOkButtonDialog(final Activity context, CharSequence title, CharSequence message,
                                            final Runnable buttonCallback) {
        // A single OK button with no secondary button; buttonCallback may be null, and the press
        // then just closes the dialog.
        return drawCustomButtonDialog(context, title, message,
                context.getString(R.string.generic_ok), buttonCallback,
                null, null);
    }

    // ---------------------------------------------------------------------------------------------
    public static Dialog drawLoadingDialog(final Activity context, CharSequence message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_loading, null);

        TextView tvMessage = dialogView.findViewById(R.id.loading_message);
        tvMessage.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.WrapEverythingDialog);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        // Not cancelable by the user, so the caller must keep the returned dialog and dismiss it
        // when the work ends.
        dialog.setCancelable(false);
        dialog.show();

        return dialog;
    }

    // ---------------------------------------------------------------------------------------------
    public static SpannableStringBuilder parseBoldTaggedText(String inputText) {
        // Turns each [text] pair into bold, underlined text without the brackets. Example: "Tap
        // [Start] now" gives "Tap " plain, then "Start" styled, then " now" plain.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int index = 0;
        while (index < inputText.length()) {
            int startIndex = inputText.indexOf('[', index);
            // When startIndex is -1, indexOf treats the negative start as 0, but the check below
            // still sends that case to the plain-text branch.
            int endIndex = inputText.indexOf(']', startIndex);
            // An opening bracket with no closing one after it stays plain text.
            if (startIndex >= 0 && endIndex >= 0) {
                String plainText = inputText.substring(index, startIndex);
                builder.append(plainText);
                // Everything between the first '[' and the next ']' is styled, so "[a[b]" styles
                // "a[b".
                String boldText = inputText.substring(startIndex+1, endIndex);
                int b = builder.length();
                builder.append(boldText);
                int e = builder.length();
                builder.setSpan(new StyleSpan(Typeface.BOLD), b, e, 0);
                builder.setSpan(new UnderlineSpan(), b, e, 0);
                // Scanning resumes just after the closing bracket.
                index = endIndex+1;
            } else {
                String plainText = inputText.substring(index);
                builder.append(plainText);
                // Ends the loop; the rest of the input has been appended as it stands.
                index = inputText.length();
            }
        }
        return builder;
    }

    // ---------------------------------------------------------------------------------------------
    public interface GenericNativeCallback {
        /**
         * Callback contract with a command code and three integer arguments that returns an
         * integer result.
         */
        int genericNativeCallback(int command, int value1, int value2, int value3);
    }

    // ---------------------------------------------------------------------------------------------
    public static class ProgressDialog {

        private Dialog mDialog;
        private ProgressBar mProgressBar;

        public ProgressDialog(Dialog dialog, View view) {
            mDialog = dialog;
            // The view must contain the progress_bar id, or the bar calls below fail.
            mProgressBar = view.findViewById(R.id.progress_bar);
        }

        void dismiss() {
            mDialog.dismiss();
        }

        void setMax(int value) {
            mProgressBar.setMax(value);
        }

        void setProgress(int value) {
            mProgressBar.setProgress(value);
        }
    }

    // ---------------------------------------------------------------------------------------------
    public static ProgressDialog drawProgressDialog(final Activity context, String message,
                                                    final Runnable cancelCallback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_progress, null);

        TextView tvMessage = dialogView.findViewById(R.id.progress_message);
        tvMessage.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.WrapEverythingDialog);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        // Without a callback, the user cannot cancel the dialog; with one, back or outside taps
        // cancel it, which runs the callback and then restores immersive mode.
        if (cancelCallback == null) {
            dialog.setCancelable(false);
        } else {
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    cancelCallback.run();
                    if (context instanceof RRBaseActivity) {
                        ((RRBaseActivity) context).hideSystemUI();
                    }
                }
            });
        }

        dialog.show();

        // Returns the wrapper, not the dialog, so callers get only dismiss, setMax and
        // setProgress.
        return new ProgressDialog(dialog, dialogView);
    }

    // ---------------------------------------------------------------------------------------------
    public static String secondsDurationToString(double duration) {
        // Both parts are truncated, not rounded. Example: 125.7 gives minutes 2.095 and seconds
        // 5.7, formatted as "02:05". Values of 100 minutes or more simply print more digits.
        double minutes = duration / 60.0;
        double seconds = duration % 60.0;

        return String.format("%02d:%02d", (int)minutes , (int)seconds);
    }

    // ---------------------------------------------------------------------------------------------
    public static String boolToString(boolean flag) {
        return flag ? "true" : "false";
    }

    // ---------------------------------------------------------------------------------------------
    public static String intToString(int value) {
        return Integer.toString(value);
    }

    // ---------------------------------------------------------------------------------------------
    public static boolean stringToBool(String value) {
        // Case-insensitive, so "TRUE" and "True" give true and any other text gives false; a null
        // value throws NullPointerException.
        return value.compareToIgnoreCase("true") == 0;
    }

    // ---------------------------------------------------------------------------------------------
    @SuppressWarnings("unused")
    public static int stringToInt(String value) {
        // Throws NumberFormatException on anything that is not a plain decimal int.
        return Integer.parseInt(value);
    }

    // ---------------------------------------------------------------------------------------------
    public static String toHexString(byte[] bytes) {
        // BigInteger with signum 1 reads the bytes as an unsigned big-endian number, and the
        // zero-padded width of two characters per byte keeps leading zero bytes. Example: {0x0A,
        // 0xFF} is 2815, and "%04X" gives "0AFF".
        return String.format("%0" + (bytes.length << 1) + "X",
                new BigInteger(1, bytes));
    }

    // ---------------------------------------------------------------------------------------------
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it, ignoring case.
        // Example: maker "acme" and model "Acme X1" give "Acme X1", while maker "acme" and model
        // "Z2" give "Acme Z2".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    // ---------------------------------------------------------------------------------------------
    public static boolean isVRHeadset() {
        String deviceName = getDeviceName();
        // Exact, case-sensitive match against the composed name, so any other model string returns
        // false.
        if (deviceName.contentEquals("Oculus Quest")) {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    public static String capitalize(String s) {
        // Null and empty input both give an empty string, never null.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character changes; the rest is left as it is.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // ---------------------------------------------------------------------------------------------
    public static boolean isTablet(Context context) {
        // The size bits of screenLayout are ordered small < normal < large < xlarge, so both large
        // and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // ---------------------------------------------------------------------------------------------
    public static String readRawResourceAsString(Context context, int resourceId) {
        try {
            Resources resources = context.getResources();
            InputStream inputStream = resources.openRawResource(resourceId);
            // The buffer is sized from available() and filled by one read call; any exception,
            // including a missing resource id, makes the method return null.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            // Decodes the bytes with the platform default charset.
            return new String(buffer);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    public static boolean copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        int len;
        // Stops when read returns 0 or -1. The result is always true, and I/O errors reach the
        // caller as IOException; neither stream is closed here.
        while ((len = input.read(buffer)) > 0) {
            output.write(buffer, 0, len);
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    public static boolean copyFileFromAssets(Context context, String assetName, String fullFilename) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            File outFile = new File(fullFilename);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Both streams are still closed in the finally block before false is returned.
            Log.e(TAG, "failed to copy asset file");
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    public static boolean prepareAssetFile(Context context, String assetName, String fullFilename) {
        try {
            // Only the asset's length is needed here; the descriptor is closed at once.
            AssetFileDescriptor assetFileDescriptor = context.getResources().getAssets().openFd(assetName);
            long len = assetFileDescriptor.getLength();
            assetFileDescriptor.close();

            File outputFile = new File(fullFilename);
            boolean copy = true;
            if (outputFile.exists()) {
                // Skipping the copy when the sizes match avoids rewriting large assets on every
                // call; a different size, or no file, triggers a full copy.
                if (outputFile.length() == len) {
                    // Assume that an existing file of the same size matches the asset.
                    copy = false;
                }
            }

            if (copy && !copyFileFromAssets(context, assetName , fullFilename)) {
                return false;
            }

        } catch (Exception e) {
            // Any failure, including openFd or the copy itself, is logged and reported as false.
            Log.e(TAG, "caught exception");
            return false;
        }
        return true;
    }

}
