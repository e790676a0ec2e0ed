/*
 * Walks through sign-in, sign-out and sign-up by tapping the app's own screens under Robolectric,
 * then checks two records of the login: what SessionManager reports and the user row
 * DatabaseHandler returns. The helpers are static and package-visible, and each one builds its own
 * SessionManager or DatabaseHandler on the application context. Screens are chained: the intent
 * one activity started is used to start the next, so the test follows the same path a user's taps
 * would.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import com.tallanor.starlink.helpers.DatabaseHandler;
import com.tallanor.starlink.helpers.SessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Login, logout and registration, from the screens where the user starts them. */
public class LoginTest extends ShopTest {

    /**
     * The account the tests sign in with. Logging in with PASSWORD succeeds, and the account
     * screen then shows NAME.
     */
    static final String EMAIL = "demo@starlink.example";
    static final String PASSWORD = "demo1234";
    static final String NAME = "Demo";

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * A null result means the field shows no error, and the waitFor conditions below rely on that.
     */
    static CharSequence error(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    /**
     * A new SessionManager is built on the application context on each call, so no instance a
     * screen holds is reused.
     */
    static boolean loggedIn() {
        return new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn();
    }

    static DatabaseHandler db() {
        return new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    /** Opens MainActivity's user menu. */
    static ListPopupWindow userMenu(MainActivity main) {
        // Selecting the toolbar's user action makes MainActivity show its popup, and the latest
        // ListPopupWindow is taken to be that popup. The tests below use row 0 as Login when
        // logged out and row 2 as Logout when logged in.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_user);
        return ShadowListPopupWindow.getLatestListPopupWindow();
    }

    static void submitLogin(Login login, String email, String password) {
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        click(login, R.id.btnLogin);
    }

    /** Signs in through the Login screen and opens the MyAccount screen Login starts. */
    static MyAccount login(String email, String password) {
        final Login login = start(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class));
        submitLogin(login, email, password);
        // Login finishes itself after a successful sign-in. Waiting for that keeps the started
        // intent from being read before Login has started MyAccount.
        waitFor(login::isFinishing);
        return start(MyAccount.class, nextStarted(login, MyAccount.class));
    }

    @Test
    public void loginFromUserMenuShowsAccount() {
        MainActivity main = start(MainActivity.class, null);
        userMenu(main).performItemClick(0);
        Login login = start(Login.class, nextStarted(main, Login.class));
        submitLogin(login, EMAIL, PASSWORD);
        waitFor(login::isFinishing);
        MyAccount account = start(MyAccount.class, nextStarted(login, MyAccount.class));
        // NAME appearing on the account screen shows that the user data from sign-in reached it.
        assertTrue(texts(account.getWindow().getDecorView()).contains(NAME));
        assertTrue(loggedIn());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStaysLoggedOut() {
        final Login login = start(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class));
        submitLogin(login, EMAIL, "wrong-pass");
        // The error appears only once the server has answered, so the test waits for it instead of
        // reading it right after the click.
        waitFor(() -> error(login, R.id.input_layout_password) != null);
        assertEquals("Warning: The password is not correct!", error(login, R.id.input_layout_password).toString());
        assertFalse(login.isFinishing());
        assertFalse(loggedIn());
        // A failed login writes no user row.
        assertTrue(db().getUserDetails().isEmpty());
    }

    @Test
    public void logoutFromUserMenuClearsLoginAndRestartsMain() {
        login(EMAIL, PASSWORD);
        final MainActivity main = start(MainActivity.class, null);
        userMenu(main).performItemClick(2);
        // Logout starts the new MainActivity only once its own work is done, so the test waits for
        // a started intent first.
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent restart = nextStarted(main, MainActivity.class);
        // CLEAR_TOP makes the restart replace the home screen already on the back stack.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(loggedIn());
        assertTrue(db().getUserDetails().isEmpty());
        // The restarted home screen offers only the login row.
        ListPopupWindow pop = userMenu(start(MainActivity.class, restart));
        // Logged out, the popup's adapter has one row, and that row's first text is the
        // login_heading string.
        assertEquals(1, pop.getListView().getAdapter().getCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_heading),
                texts(pop.getListView().getAdapter().getView(0, null, pop.getListView())).get(0));
    }

    /** Texts of the dialog shown last, when it is not a progress dialog. */
    static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Progress dialogs are skipped so that a wait for a server message is not ended by the
        // spinner shown while the request runs. A missing or closed dialog gives an empty string,
        // which holds none of the messages the tests wait for.
        if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return "";
        }
        return texts(dialog.getWindow().getDecorView()).toString();
    }

    static Register startRegister(Intent intent) {
        final Register register = start(Register.class, intent);
        // The nationality spinner gets more than one row only after its list has loaded, and
        // fillRegister selects row 5, so the form is returned only after that.
        waitFor(() -> ((Spinner) register.findViewById(R.id.spnNationality)).getCount() > 1);
        return register;
    }

    /** Fills the sign-up form with valid values, the date through the form's date picker. */
    static void fillRegister(Register register, String name, String email) {
        type(register, R.id.input_name, name);
        type(register, R.id.input_email, email);
        type(register, R.id.input_password, "secret1");
        type(register, R.id.input_repeat_password, "secret1");
        // Digits with a space pass the phone check, unlike 12-34 in signUpChecksFormBeforeSending.
        type(register, R.id.input_phone, "5551 2345");
        ((Spinner) register.findViewById(R.id.spnNationality)).setSelection(5);
        ((Spinner) register.findViewById(R.id.spnGender)).setSelection(2);
        click(register, R.id.input_dob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 1992, 2, 5 is 5 March 1992, which the field shows as
        // 1992-03-05.
        picker.updateDate(1992, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work that confirming the picker queued on the main looper before the caller
        // reads the date field.
        Shadows.shadowOf(getMainLooper()).idle();
    }

    @Test
    public void createAccountFromLoginRegistersAndLogsIn() {
        Login login = start(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class));
        click(login, R.id.tvCreateAccount);
        // Login starts Register for a result, so the intent is taken from the for-result queue
        // rather than through nextStarted.
        ShadowActivity.IntentForResult forResult = Shadows.shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Register.class.getName(), forResult.intent.getComponent().getClassName());
        final Register register = startRegister(forResult.intent);
        // Register was started by the test and not by Login, so its caller is set by hand. Without
        // that, its result would have no activity to go back to.
        Shadows.shadowOf(register).setCallingActivity(login.getComponentName());

        click(register, R.id.btnTerms);
        Activity terms = start(TermsOfService.class, nextStarted(register, TermsOfService.class));
        assertTrue(texts(terms.getWindow().getDecorView()).contains(terms.getString(R.string.terms_text)));

        fillRegister(register, "Ann Lee", "ann@starlink.example");
        assertEquals("1992-03-05", ((EditText) register.findViewById(R.id.input_dob)).getText().toString());
        click(register, R.id.btn_signUp);
        waitFor(register::isFinishing);
        ShadowActivity shadowRegister = Shadows.shadowOf(register);
        // Register reports RESULT_OK, and it has already stored the session and the user row
        // before it finishes.
        assertEquals(Activity.RESULT_OK, shadowRegister.getResultCode());
        assertTrue(loggedIn());
        assertEquals("ann@starlink.example", db().getUserDetails().get("email"));

        // The result is handed back to Login as the platform would, and Login then opens MyAccount
        // showing the new user's name.
        Shadows.shadowOf(login).receiveResult(forResult.intent, Activity.RESULT_OK, shadowRegister.getResultIntent());
        MyAccount account = start(MyAccount.class, nextStarted(login, MyAccount.class));
        assertTrue(texts(account.getWindow().getDecorView()).contains("Ann Lee"));
    }

    @Test
    public void takenEmailShowsServerMessage() {
        Register register = startRegister(new Intent(RuntimeEnvironment.getApplication(), Register.class));
        fillRegister(register, "Ann Lee", EMAIL);
        click(register, R.id.btn_signUp);
        // The duplicate-email message comes in a dialog, not as a field error, so the test waits
        // for dialogText to hold it.
        waitFor(() -> dialogText().contains("Warning: E-Mail Address is already registered!"));
        assertFalse(loggedIn());
    }

    /** Each rule of the sign-up form, in the order the submit button checks them. */
    @Test
    public void signUpChecksFormBeforeSending() {
        Register register = startRegister(new Intent(RuntimeEnvironment.getApplication(), Register.class));
        click(register, R.id.btn_signUp);
        // With every field empty, the name is the first field reported.
        assertEquals(register.getString(R.string.fvc_error_required), error(register, R.id.input_layout_name));

        type(register, R.id.input_name, "Ann Lee");
        // An address with no dot after the @ fails the email check.
        type(register, R.id.input_email, "ann@starlink");
        click(register, R.id.btn_signUp);
        assertEquals(register.getString(R.string.fvc_error_email), error(register, R.id.input_layout_email));

        type(register, R.id.input_email, "ann@starlink.example");
        type(register, R.id.input_password, "secret1");
        type(register, R.id.input_phone, "12-34");
        click(register, R.id.btn_signUp);
        // The phone error comes before any repeat-password error even though the repeat field is
        // still empty, so the phone is checked first.
        assertEquals(register.getString(R.string.fvc_error_phone), error(register, R.id.input_layout_phone));

        // A leading + with spaces passes the phone check, so the mismatched repeat password is
        // reported next.
        type(register, R.id.input_phone, "+974 5551 2345");
        type(register, R.id.input_repeat_password, "secret2");
        click(register, R.id.btn_signUp);
        assertEquals(register.getString(R.string.fvc_error_password_match), error(register, R.id.input_layout_repeat_password));

        type(register, R.id.input_repeat_password, "secret1");
        click(register, R.id.btn_signUp);
        // The nationality spinner has no error slot, so its error comes as a toast.
        assertEquals(register.getString(R.string.error_nationality), ShadowToast.getTextOfLatestToast());

        ((Spinner) register.findViewById(R.id.spnNationality)).setSelection(1);
        type(register, R.id.input_dob, "1998-02-30");
        click(register, R.id.btn_signUp);
        // 30 February has the yyyy-MM-dd shape but is not a real date, and it still fails the date
        // check.
        assertEquals(register.getString(R.string.fvc_error_date), error(register, R.id.input_layout_dob));

        // None of the failed submits finishes the screen or logs the user in.
        assertFalse(register.isFinishing());
        assertFalse(loggedIn());
    }
}
