// Stands in for the Android support library class android.support.v7.app.AlertDialog
// (no registry here serves it; its Builder's method names are the obfuscated ones the app calls):
// hands on to the framework's android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(final Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(final Context context) {
            dialog = new AlertDialog(context);
        }

        /** Sets the title. */
        public Builder a(final int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        /** Sets the message. */
        public Builder b(final CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Sets the OK (positive) button. */
        public Builder a(final DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** Sets the Cancel (negative) button. */
        public Builder b(final DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public Builder setView(final View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog c() {
            return dialog;
        }
    }
}
