package com.tallanor.starlink.helpers;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.tallanor.starlink.R;
import com.tallanor.starlink.models.CustomSpinnerData;
import com.tallanor.starlink.models.MaterialSpinner;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Form checks. Each returns true when the field is valid. On failure the error is set on the
 * field's TextInputLayout (a spinner shows it as a toast), the field takes the focus and, when a
 * ScrollView was given, the form scrolls to it. A passing check clears the layout's error.
 */
public class FormValidationChecks {

    private Activity activity;
    private ScrollView scrollView;

    public FormValidationChecks(Activity activity) {
        this.activity = activity;
    }

    /**
     * The ScrollView is optional; without it a failed check only focuses the field.
     */
    public FormValidationChecks(Activity activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    /**
     * Rejects a field that is empty or holds only spaces.
     */
    public boolean validateNullFields(EditText editText, TextInputLayout inputLayout) {
        // Trimmed, so a field of only spaces counts as empty.
        if (editText.getText().toString().trim().isEmpty()) {
            showError(editText, inputLayout, R.string.fvc_error_required);
            return false;
        }
        clearError(inputLayout);
        return true;
    }

    /**
     * Rejects text that is not an e-mail address.
     */
    public boolean validateEmail(EditText editText, TextInputLayout inputLayout) {
        String email = editText.getText().toString().trim();
        // The whole trimmed text must match the platform's e-mail pattern, not just a part of it.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(editText, inputLayout, R.string.fvc_error_email);
            return false;
        }
        clearError(inputLayout);
        return true;
    }

    /**
     * Accepts 7 to 15 digits with an optional leading "+"; spaces and dashes between digits are
     * ignored. Empty text is rejected.
     */
    public boolean PhoneNumberValidation(EditText editText, TextInputLayout inputLayout) {
        // For example "+1 555-123-4567" becomes "+15551234567", 11 digits, and passes; "12-34"
        // leaves 4 digits and fails. A "+" is allowed only in front.
        String phone = editText.getText().toString().trim().replaceAll("[\\s-]", "");
        if (!phone.matches("\\+?[0-9]{7,15}")) {
            showError(editText, inputLayout, R.string.fvc_error_phone);
            return false;
        }
        clearError(inputLayout);
        return true;
    }

    /**
     * Rejects a repeated password that differs from the password. The error goes on the repeat
     * field.
     */
    public boolean PasswordEqualCheck(EditText password, EditText repeatPassword, TextInputLayout repeatLayout) {
        // Compared exactly, without trimming, so a trailing space makes them differ; two empty
        // fields pass.
        if (!password.getText().toString().equals(repeatPassword.getText().toString())) {
            showError(repeatPassword, repeatLayout, R.string.fvc_error_password_match);
            return false;
        }
        clearError(repeatLayout);
        return true;
    }

    /**
     * Rejects the placeholder row (index 0, or a row whose value is ""), showing the message as a
     * toast.
     */
    public boolean validateNullSpinner(MaterialSpinner spinner, String message) {
        Object item = spinner.getSelectedItem();
        // A position of 0 is the placeholder row and -1 means nothing is selected; both count as
        // empty.
        boolean empty = spinner.getSelectedItemPosition() <= 0 || item == null;
        if (!empty && item instanceof CustomSpinnerData) {
            String value = ((CustomSpinnerData) item).getValue();
            empty = value == null || value.trim().isEmpty();
        }
        // There is no layout here, so nothing is cleared on success and only a toast shows the
        // failure.
        if (empty) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            requestFocus(spinner);
            return false;
        }
        return true;
    }

    /**
     * Accepts only a real date written as yyyy-MM-dd (for example "1998-03-05"; "1998-02-30" is
     * rejected).
     */
    public boolean validateDate(EditText editText, TextInputLayout inputLayout) {
        String text = editText.getText().toString().trim();
        boolean valid = false;
        // The pattern requires four, two and two digits first, since the parser alone would accept
        // forms like "98-3-5".
        if (text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Not lenient, so month 13 or "02-30" fails instead of rolling into the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The parse must consume the whole text; any text left after the date rejects it.
            valid = date != null && position.getIndex() == text.length();
        }
        if (!valid) {
            showError(editText, inputLayout, R.string.fvc_error_date);
            return false;
        }
        clearError(inputLayout);
        return true;
    }

    private void showError(EditText editText, TextInputLayout inputLayout, int messageId) {
        // Without a layout the error goes on the EditText itself.
        if (inputLayout != null) {
            inputLayout.setErrorEnabled(true);
            inputLayout.setError(activity.getString(messageId));
        } else {
            editText.setError(activity.getString(messageId));
        }
        requestFocus(editText);
    }

    private void clearError(TextInputLayout inputLayout) {
        if (inputLayout != null) {
            inputLayout.setError(null);
            // Disabling the error also removes the space the layout keeps for the message.
            inputLayout.setErrorEnabled(false);
        }
    }

    /**
     * Focuses the view (a spinner takes no focus in touch mode) and, with a ScrollView, scrolls so
     * the view sits at the top of the visible part of the form.
     */
    private void requestFocus(final View view) {
        view.requestFocus();
        if (scrollView != null) {
            // Posted so the scroll runs after pending layout, when the getTop values are current.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, topInScrollView(view));
                }
            });
        }
    }

    /**
     * @return the view's top edge measured from the top of the ScrollView's content
     */
    private int topInScrollView(View view) {
        int top = view.getTop();
        ViewParent parent = view.getParent();
        // Adds the tops of each parent up to the ScrollView; if the ScrollView is not an ancestor,
        // it climbs to the root.
        while (parent instanceof View && parent != scrollView) {
            top += ((View) parent).getTop();
            parent = parent.getParent();
        }
        return top;
    }

}
