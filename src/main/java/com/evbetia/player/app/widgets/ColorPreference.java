/*
 * Edits an optional 24-bit RGB color persisted as an int, where -1 stands for the default (no
 * color). The dialog view is built in code: Default, Black and White buttons, an Edit button that
 * opens a hex input box, and a text view showing the current color. Every input path goes through
 * setColor, which drops the alpha byte and calls updateColor to refresh the text. onBindDialogView
 * reloads the stored color each time the dialog opens. onDialogClosed asks the change listener,
 * then persists the color or writes -1.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ColorPreference extends DialogPreferenceEx {

    /**
     * Null means default; setColor keeps it within 0..0xFFFFFF, while loadValue may put any stored
     * int other than -1 here.
     */
    Integer color = null;
    /**
     * Lets getColorLabel read storage only once; after that the label follows the in-memory color.
     */
    boolean isValueLoaded = false;

    TextView colorTextEdit;
    LinearLayout view;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getColorLabel() {

        if (!isValueLoaded) {
            loadValue();
        }

        // Examples: 0 gives "Black", 0xFFFFFF gives "White", 0x00FF00 gives "#00FF00", and leftPad
        // turns 0xFF into "#0000FF".
        if (color != null) {
            int c = color;

            if (c == 0) {
                return "Black";
            }
            if (c == 0xffffff) {
                return "White";
            }

            return "#" + StringUtils.leftPad(Integer.toHexString(color).toUpperCase(Locale.getDefault()), 6, '0');
        } else {
            return "Default";
        }
    }

    public void setColor(Integer value) {
        if (value != null)     {
            // Clearing the top byte turns the Black button's 0xFF000000 into 0 and the White
            // button's 0xFFFFFFFF into 0xFFFFFF, the values getColorLabel names.
            value &= 0x00ffffff;
        }
        this.color = value;
        updateColor();
    }

    public void setColor(String value) {

        if (value != null) {
            value = value.trim();
            // The leading '#' is optional, so "#1a2b3c" and "1a2b3c" parse to the same color.
            if (value.length() > 0 && value.charAt(0) == '#') {
                value = value.substring(1);
            }
            value = value.trim();
        }

        if (!StringUtils.isEmpty(value)) {
            try {
                // Text that is not hex or exceeds the int range, such as "FF000000", throws here;
                // the exception is swallowed and the previous color is kept, though updateColor
                // still runs.
                Integer n = Integer.parseInt(value, 16);
                n = n & 0x00ffffff; // drop the alpha channel
                color = n;
            } catch (Exception ignore) {
            }
        } else {
            // Null or blank text selects the default color.
            color = null;
        }
        updateColor();
    }


    public void updateColor() {
        // Does nothing until onCreateDialogView has created the text view.
        if (colorTextEdit != null) {
            String newText;

            if (color != null) {
                String hex = Integer.toHexString(color);

                // More than six digits can only come from an unmasked stored value, so the alpha
                // byte is cut off: 0x80123456 shows as "#123456".
                if (hex.length() > 6) {
                    hex = hex.substring(2);
                }

                hex = StringUtils.leftPad(hex, 6, '0');
                newText = "#" + StringUtils.leftPad(hex.toUpperCase(Locale.getDefault()), 6, '0');
            } else {
                newText = "DEFAULT";
            }

            newText = newText.toUpperCase(Locale.getDefault());

            // The text view's watcher calls setColor and updateColor on every change, so writing
            // only when the text differs stops that from recursing forever.
            if (!newText.equals(colorTextEdit.getText().toString())) {
                colorTextEdit.setText(newText);
            }
        }
    }

    @Override
    public View onCreateDialogView() {

        final Context context = getContext();

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);

        float textSize;

        {
            LinearLayout colorSelectLinearLayout = new LinearLayout(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);

            view.addView(colorSelectLinearLayout, params);

            colorSelectLinearLayout.setPadding(10, 0, 10, 5);

            {
                Button defaultColorButton = new Button(context);
                defaultColorButton.setText("Default");
                // The button's pixel size minus 2 is converted to sp, since setTextSize takes sp;
                // at scaledDensity 3 a 42 px size gives 40 / 3, about 13.3 sp, reused for every
                // button.
                textSize = (defaultColorButton.getTextSize() - 2) / context.getResources().getDisplayMetrics().scaledDensity;
                defaultColorButton.setTextSize(textSize);

                colorSelectLinearLayout.addView(defaultColorButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                defaultColorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast picks the Integer overload; null resets to the default color.
                        setColor((Integer) null);
                    }
                });

            }

            {
                Button blackColorButton = new Button(context);
                blackColorButton.setText("Black");
                blackColorButton.setTextSize(textSize);

                colorSelectLinearLayout.addView(blackColorButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                blackColorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setColor(0xFF000000);
                    }
                });
            }

            {
                Button whiteColorButton = new Button(context);
                whiteColorButton.setText("White");
                whiteColorButton.setTextSize(textSize);

                colorSelectLinearLayout.addView(whiteColorButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                whiteColorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setColor(0xFFffffff);
                    }
                });
            }
        }


        // enter hex
        {
            LinearLayout windowLinearLayout = new LinearLayout(context);
            windowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
            windowLinearLayout.setPadding(10, 0, 10, 5);

            view.addView(windowLinearLayout, params);

            {
                Button editColorButton = new Button(context);
                editColorButton.setText("Edit");
                editColorButton.setTextSize(textSize);

                windowLinearLayout.addView(editColorButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));

                editColorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("Color");
                        alertDialogBuilder.setMessage("Enter hex color value");
                        alertDialogBuilder.setCancelable(true);
                        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                        final EditText input = new EditText(context);

                        // The box is prefilled only when a color is set, so the default state
                        // opens empty rather than showing "DEFAULT".
                        if (color != null) {
                            input.setText(colorTextEdit.getText());
                        }

                        alertDialogBuilder.setView(input);

                        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirmed input uses the same parser as typed text, so invalid
                                // text keeps the current color.
                                setColor(input.getText().toString());
                            }
                        });

                        alertDialogBuilder.show();
                    }
                });
            }

            colorTextEdit = new TextView(context);
            colorTextEdit.setPadding(16, 0, 0, 0);
            windowLinearLayout.addView(colorTextEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            colorTextEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every text change, including those made by updateColor, is parsed back into
                    // color; "DEFAULT" fails to parse and leaves the color null.
                    setColor(colorTextEdit.getText().toString());
                    updateColor();
                }
            });

        }

        return view;
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Reloading on each open discards edits made in an earlier dialog that was cancelled.
        loadValue();
        updateColor();
    }

    private void loadValue() {
        isValueLoaded = true;
        // -1 is the stored marker for no color, so an int -1 in storage reads back as default.
        color = getPersistedInt(-1);
        if (color == -1) {
            color = null;
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (!positiveResult) return;

        // The listener receives the Integer or null; a veto skips the write but leaves the edited
        // color in memory.
        if (!callChangeListener(color)) return;

        if (color != null) {
            persistInt(color);
        } else {
            // The default is written as -1, the marker loadValue maps back to null, and removal of
            // the key is then requested.
            persistInt(-1);
            getEditor().remove(getKey());
            getEditor().commit();
        }

    }

}
