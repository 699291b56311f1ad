/*
 * Builds a dialog from resources looked up by name at run time: a theme, a layout, and views for
 * the title, message, an optional check box and two buttons. The Builder only records texts and
 * listeners. create inflates the layout, fills the views, and wires each button through bind,
 * which hides any button whose text was never set. The check box row is shown only when
 * setCheckBox was given non-null text.
 */
package com.galtenor.open.platform;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * The launcher's dialog: layout lebian_dialog in style lebian_dialog_theme, looked up by name like
 * the rest of this package.
 */
public class CustomDialog extends Dialog {

    /**
     * theme is a style resource id. create passes the id found by name, which is 0 if the style
     * does not exist.
     */
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String checkBoxText;
        /**
         * Used only when checkBoxText is non-null.
         */
        private boolean checked;
        private CompoundButton.OnCheckedChangeListener checkedListener;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A null text leaves the check box hidden, and checked and listener are then ignored.
         */
        public Builder setCheckBox(String text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
            this.checkBoxText = text;
            this.checked = checked;
            this.checkedListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            Resources res = context.getResources();
            String pn = context.getPackageName();
            // Each call builds a new dialog, so create can be called again to get a second dialog
            // with the same settings and listeners.
            final CustomDialog dialog = new CustomDialog(context, res.getIdentifier("lebian_dialog_theme", "style", pn));
            // getIdentifier returns 0 for a missing name. Inflating id 0 throws, and
            // findViewById(0) gives null, which the casts and setText calls below then
            // dereference. Every named resource must therefore exist.
            View layout = LayoutInflater.from(context).inflate(res.getIdentifier("lebian_dialog", "layout", pn), null);
            ((TextView) layout.findViewById(res.getIdentifier("lebian_title", "id", pn))).setText(title);
            ((TextView) layout.findViewById(res.getIdentifier("lebian_message", "id", pn))).setText(message);
            // Only non-null text makes the row visible. Otherwise its visibility is whatever the
            // layout gives it.
            if (checkBoxText != null) {
                layout.findViewById(res.getIdentifier("lebian_check_box_layout", "id", pn)).setVisibility(View.VISIBLE);
                CheckBox cb = (CheckBox) layout.findViewById(res.getIdentifier("lebian_check_box", "id", pn));
                cb.setText(checkBoxText);
                cb.setChecked(checked);
                cb.setOnCheckedChangeListener(checkedListener);
            }
            // Each button's listener receives this same dialog, with BUTTON_POSITIVE or
            // BUTTON_NEGATIVE as its which argument.
            bind(dialog, (Button) layout.findViewById(res.getIdentifier("lebian_positiveButton", "id", pn)),
                    positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, (Button) layout.findViewById(res.getIdentifier("lebian_negativeButton", "id", pn)),
                    negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // The content view is set only after every view in the layout has been filled.
            dialog.setContentView(layout);
            return dialog;
        }

        private static void bind(final CustomDialog dialog, Button button, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            // A button without text is GONE and gets no click handler.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A set listener gets the dialog and which, but the dialog is not dismissed
                    // for it. With no listener, a click only dismisses.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
