/*
 * Robolectric tests of the address book against the test shop server. The helpers log in through
 * the Login screen, type into fields, pick spinner rows by their text, and read toasts, dialogs
 * and list rows. They also hand a finished screen's result back by hand to the screen that started
 * it. One test adds and then edits an address and checks the list after each step; the other walks
 * through the form's checks in order and then the server's refusals.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The address book: MyAccount → MyAddresses, adding through AddAddress, editing through
 * EditAddress, and the form's checks.
 */
public class AddressTest extends ShopTest {

    /** Logs the demo customer in through Login, as the user menu does; returns the Intent that opens MyAccount. */
    static Intent logIn() {
        Login login = start(Login.class, new Intent());
        type(login, R.id.input_email, LoginTest.EMAIL);
        type(login, R.id.input_password, LoginTest.PASSWORD);
        // performClick runs the button's handler at once, but the login finishes asynchronously,
        // hence the wait.
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        return nextStarted(login, MyAccount.class);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Chooses the spinner row that shows the text, as a tap on it would. */
    static void choose(Activity activity, int id, String text) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        // Compares each row's toString with the text, and the first match wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(text)) {
                spinner.setSelection(i);
                return;
            }
        }
        // A missing row fails the test here instead of silently leaving the old selection.
        throw new AssertionError("no row " + text);
    }

    static String selected(Activity activity, int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItem().toString();
    }

    /** Finishes the started activity's round trip: hands its result to the activity that started it. */
    static void returnResult(Activity caller, Intent request, Activity started) {
        waitFor(started::isFinishing);
        // Passes on the started screen's result code and data, so the caller's onActivityResult
        // runs as it would after a real return.
        Shadows.shadowOf(caller).receiveResult(request, Shadows.shadowOf(started).getResultCode(),
                Shadows.shadowOf(started).getResultIntent());
    }

    /** Taps an entry of MainActivity's user menu (the toolbar's user icon). */
    static void userMenu(MainActivity main, int position) {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_user);
        // The user icon opens a list popup, and the latest one is taken to be that menu.
        Shadows.shadowOf(main.getApplication()).getLatestListPopupWindow().performItemClick(position);
    }

    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Falls back to the plain toast text when the toast has no custom view.
        return toast.getView() != null ? texts(toast.getView()).toString() : ShadowToast.getTextOfLatestToast();
    }

    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown.
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView()).toString();
    }

    static String row(ListView list, int position) {
        // Builds the row view afresh, with no view to reuse, and reads its texts, so they match
        // what the adapter holds now.
        return texts(list.getAdapter().getView(position, null, list)).toString();
    }

    @Test
    public void addThenEditAddress() {
        MyAccount account = start(MyAccount.class, logIn());
        account.findViewById(R.id.llMyAddress).performClick();
        final MyAddresses addresses = start(MyAddresses.class, nextStarted(account, MyAddresses.class));
        final ListView list = (ListView) addresses.findViewById(R.id.lvAddresses);
        // The seeded address book holds one address.
        waitFor(() -> list.getCount() == 1);
        assertTrue(row(list, 0).contains("12 Corniche Street"));

        addresses.findViewById(R.id.btnAddAddress).performClick();
        Intent addIntent = nextStarted(addresses, AddAddress.class);
        final AddAddress add = start(AddAddress.class, addIntent);
        // More than one row means the zone list has loaded, so choosing a zone can succeed.
        waitFor(() -> ((Spinner) add.findViewById(R.id.spnZone)).getCount() > 1);
        // The first name is filled in from the profile.
        assertEquals("Demo", ((EditText) add.findViewById(R.id.input_fname)).getText().toString());
        type(add, R.id.input_address1, "5 Marina Walk");
        type(add, R.id.input_address2, "Tower B");
        type(add, R.id.input_city, "Dubai Marina");
        type(add, R.id.input_pincode, "00971");
        choose(add, R.id.spnCountry, "United Arab Emirates");
        choose(add, R.id.spnZone, "Dubai");
        add.findViewById(R.id.btnAd).performClick();
        returnResult(addresses, addIntent, add);
        // The new address shows up as the second row.
        waitFor(() -> list.getCount() == 2);
        assertTrue(row(list, 1).contains("5 Marina Walk"));
        assertTrue(row(list, 1).contains("Tower B"));
        assertTrue(row(list, 1).contains("Dubai Marina 00971"));

        // A click on row 1 passes position 1 on to EditAddress in the intent.
        list.performItemClick(null, 1, 1);
        Intent editIntent = nextStarted(addresses, EditAddress.class);
        assertEquals(1, editIntent.getIntExtra("position", -1));
        final EditAddress edit = start(EditAddress.class, editIntent);
        waitFor(() -> "5 Marina Walk".equals(((EditText) edit.findViewById(R.id.input_address1)).getText().toString()));
        // The saved ids pick their rows through CustomSpinnerAdapter.getIndexByValue.
        assertEquals("United Arab Emirates", selected(edit, R.id.spnCountry));
        assertEquals("Dubai", selected(edit, R.id.spnZone));
        type(edit, R.id.input_address1, "7 Marina Walk");
        type(edit, R.id.input_pincode, "00972");
        edit.findViewById(R.id.btnAd).performClick();
        returnResult(addresses, editIntent, edit);
        // The row count stays 2: the edit replaced row 1 in place and left row 0 as it was.
        assertEquals(2, list.getCount());
        assertTrue(row(list, 1).contains("7 Marina Walk"));
        assertTrue(row(list, 1).contains("Tower B"));
        assertTrue(row(list, 1).contains("Dubai Marina 00972"));
        assertTrue(row(list, 0).contains("12 Corniche Street"));
    }

    @Test
    public void formChecksAndServerErrors() {
        logIn();
        final AddAddress add = start(AddAddress.class, new Intent());
        waitFor(() -> ((Spinner) add.findViewById(R.id.spnZone)).getCount() > 1);
        type(add, R.id.input_fname, "");
        add.findViewById(R.id.btnAd).performClick();
        // An empty first name is flagged on its own input layout.
        assertEquals("This field is required",
                String.valueOf(((TextInputLayout) add.findViewById(R.id.input_layout_fname)).getError()));

        type(add, R.id.input_fname, "Demo");
        type(add, R.id.input_address1, "5 Marina Walk");
        type(add, R.id.input_city, "Dubai Marina");
        add.findViewById(R.id.btnAd).performClick();
        // A filled field clears its earlier error, and the missing country is then reported by a
        // toast.
        assertEquals(null, ((TextInputLayout) add.findViewById(R.id.input_layout_fname)).getError());
        assertEquals("Please select a country", ShadowToast.getTextOfLatestToast());
        choose(add, R.id.spnCountry, "United Arab Emirates");
        add.findViewById(R.id.btnAd).performClick();
        // With the country chosen, the missing zone is reported next.
        assertEquals("Please select a region / state", ShadowToast.getTextOfLatestToast());

        // The zone list is one list for every country; the server refuses a zone of another one.
        choose(add, R.id.spnZone, "Doha");
        add.findViewById(R.id.btnAd).performClick();
        // The server's refusal comes as a dialog, and the form stays open.
        waitFor(() -> dialog().contains("Please select a region of the chosen country!"));
        assertTrue(!add.isFinishing());

        // Id 99 is not in the address book, so EditAddress closes and reports that in a toast.
        Intent unknown = new Intent().putExtra("address_id", "99").putExtra("position", 0);
        final EditAddress edit = start(EditAddress.class, unknown);
        waitFor(edit::isFinishing);
        assertTrue(toast().contains("This address is not in your address book"));
    }
}
