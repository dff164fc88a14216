/*
 * Stand-in for the colour-picker dialog of the ColorPickerPreference library
 * (net.margaritov.preference.colorpicker), which is not served to this build. It has only the
 * members the widget settings screens call. The dialog is built in code: a swatch showing the
 * colour, a hex field (#AARRGGBB, or #RRGGBB keeping the current alpha) when hex entry is enabled,
 * an alpha slider (0..255) when it is visible, and OK, which reports the swatch's colour to the
 * listener and closes. Text that is not a colour marks the field and leaves the colour as it was.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.view.View;

public class ColorPickerDialog extends AlertDialog {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private int color;
    private boolean alphaVisible;
    private OnColorChangedListener listener;
    private boolean updating;
    private final View swatch;
    private final EditText hex;
    private final SeekBar alpha;

    /**
     * Unlike the library's dialog, which lets the user pick hue, saturation and value on a colour
     * view, this stub has no colour view, so only the hex field and the alpha slider can change
     * the colour.
     */
    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        swatch = new View(context);
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, pad * 3);
        hex = new EditText(context);
        hex.setSingleLine(true);
        hex.setVisibility(View.GONE);
        layout.addView(hex, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alpha = new SeekBar(context);
        alpha.setMax(255);
        alpha.setVisibility(View.GONE);
        layout.addView(alpha, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setView(layout);
        hex.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (!updating)
                    parseHex(s.toString());
            }
        });
        alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!updating)
                    setColor((progress << 24) | (color & 0x00ffffff));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                if (listener != null)
                    listener.onColorChanged(color);
            }
        });
        setColor(color);
    }

    public void setHexValueEnabled(boolean enable) {
        hex.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaVisible = visible;
        alpha.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Without the slider the colours are opaque.
        setColor(visible ? color : color | 0xff000000);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    private void parseHex(String text) {
        String s = text.trim();
        if (s.startsWith("#"))
            s = s.substring(1);
        if ((s.length() != 6 && s.length() != 8) || !s.matches("[0-9a-fA-F]+")) {
            hex.setError("#AARRGGBB / #RRGGBB");
            return;
        }
        int c = (int) Long.parseLong(s, 16);
        if (s.length() == 6 || !alphaVisible)
            c = (s.length() == 6 ? color & 0xff000000 : 0xff000000) | (c & 0x00ffffff);
        color = c;
        updating = true;
        swatch.setBackgroundColor(color);
        alpha.setProgress(Color.alpha(color));
        updating = false;
    }

    private void setColor(int c) {
        color = c;
        updating = true;
        swatch.setBackgroundColor(color);
        alpha.setProgress(Color.alpha(color));
        hex.setText(alphaVisible ? String.format("#%08X", color) : String.format("#%06X", color & 0x00ffffff));
        hex.setError(null);
        updating = false;
    }
}
