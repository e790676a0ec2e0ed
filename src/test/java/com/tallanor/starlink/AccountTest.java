/*
 * Robolectric tests that log the demo customer in against the test shop server and drive the
 * account screens. They cover the profile, editing it, changing the password, the profile photo,
 * the screens' login-state guards, late failures and a lost session. The helpers here read the
 * avatar size and the latest toast, and follow a click to the activity it starts; the rest come
 * from ShopTest and LoginTest. Server-side changes are checked mostly by reopening screens or
 * logging in again, with waitFor polling for the results of asynchronous requests.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.tallanor.starlink.server.ShopServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static com.tallanor.starlink.LoginTest.EMAIL;
import static com.tallanor.starlink.LoginTest.NAME;
import static com.tallanor.starlink.LoginTest.PASSWORD;
import static com.tallanor.starlink.LoginTest.click;
import static com.tallanor.starlink.LoginTest.dialogText;
import static com.tallanor.starlink.LoginTest.loggedIn;
import static com.tallanor.starlink.LoginTest.login;
import static com.tallanor.starlink.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The account screen of a logged in customer and the screens it opens. */
public class AccountTest extends ShopTest {

    /** Width x height of the picture the avatar view shows, "" while it shows none. */
    static String avatar(Activity activity) {
        Drawable d = ((ImageView) activity.findViewById(R.id.myProfilePic)).getDrawable();
        // A null drawable, a placeholder or any other non-bitmap drawable all count as no picture.
        if (!(d instanceof BitmapDrawable)) {
            return "";
        }
        return ((BitmapDrawable) d).getBitmap().getWidth() + "x" + ((BitmapDrawable) d).getBitmap().getHeight();
    }

    /**
     * Waits for the avatar view to show a picture of the size. Picasso hands finished pictures to
     * the screen in batches after a short delay, so the clock is moved on while waiting.
     */
    static void waitForAvatar(final Activity activity, final String size) {
        waitFor(() -> {
            // Each poll moves the main looper's clock on by 250 ms, letting delayed batches run
            // before the size is compared.
            Shadows.shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            return avatar(activity).equals(size);
        });
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns an empty string when no toast has been shown, so callers can use contains
        // without a null check.
        return toast == null ? "" : texts(toast.getView()).toString();
    }

    static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        click(from, id);
        // The click must have started an activity of this type, and the screen is then built from
        // that intent.
        return start(type, nextStarted(from, type));
    }

    @Test
    public void accountShowsCustomerAndOpensItsScreens() {
        final MyAccount account = login(EMAIL, PASSWORD);
        assertTrue(texts(account.getWindow().getDecorView()).containsAll(Arrays.asList(NAME, EMAIL)));
        // profile.png of the seed is 200 x 200
        waitForAvatar(account, "200x200");
        // ids and screens are parallel arrays: the view at index i must open the screen at index
        // i, so both change together.
        int[] ids = {R.id.tvEdit, R.id.llAccountSettings, R.id.llMyOrders, R.id.llMyAddress, R.id.myProfilePic};
        Class<?>[] screens = {EditProfile.class, ChangePassword.class, MyOrders.class, MyAddresses.class,
                ProfilePhotoActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(account, ids[i]);
            nextStarted(account, screens[i]);
        }
    }

    @Test
    public void editedProfileIsSavedAndShown() {
        final EditProfile edit = open(login(EMAIL, PASSWORD), R.id.tvEdit, EditProfile.class);
        final EditText first = (EditText) edit.findViewById(R.id.input_fname);
        // Waits until the profile load has filled the form, so the text typed below is not
        // overwritten by it.
        waitFor(() -> first.getText().toString().equals("Demo"));
        // The form's own checks run first: an empty last name is flagged and nothing is sent.
        type(edit, R.id.input_lname, "");
        click(edit, R.id.btnAd);
        assertEquals("This field is required", String.valueOf(LoginTest.error(edit, R.id.input_layout_lname)));
        assertFalse(edit.isFinishing());
        type(edit, R.id.input_lname, "Customer");
        first.setText("Dana");
        click(edit, R.id.btnAd);
        // Finishing after the save means the request succeeded; the form is then opened again as a
        // fresh screen to read back what the server stored.
        waitFor(edit::isFinishing);

        final EditProfile again = start(EditProfile.class, new Intent(edit, EditProfile.class));
        waitFor(() -> ((EditText) again.findViewById(R.id.input_lname)).getText().toString().equals("Customer"));
        assertEquals("Dana", ((EditText) again.findViewById(R.id.input_fname)).getText().toString());
        // A new MyAccount showing the new first name shows that the change reaches the account
        // screen too.
        MyAccount account = start(MyAccount.class, new Intent(edit, MyAccount.class));
        assertTrue(texts(account.getWindow().getDecorView()).contains("Dana"));
    }

    @Test
    public void passwordChangesOnlyWithRightCurrentPassword() {
        final ChangePassword change = open(login(EMAIL, PASSWORD), R.id.llAccountSettings, ChangePassword.class);
        type(change, R.id.input_current_password, "not-mine");
        type(change, R.id.input_password, "newpass1");
        type(change, R.id.input_repeat_password, "newpass2");
        click(change, R.id.btnChange);
        // The two new passwords differ, and the mismatch is reported on the repeat field.
        assertEquals(change.getString(R.string.fvc_error_password_match),
                LoginTest.error(change, R.id.input_layout_repeat_password));

        type(change, R.id.input_repeat_password, "newpass1");
        click(change, R.id.btnChange);
        // With matching new passwords the form is sent, the server rejects the wrong current
        // password and the screen stays open.
        waitFor(() -> toastText().contains("Your current password is not correct!"));
        assertFalse(change.isFinishing());

        type(change, R.id.input_current_password, PASSWORD);
        click(change, R.id.btnChange);
        waitFor(change::isFinishing);
        // Logging in with the new password shows the change was stored on the server.
        MyAccount account = login(EMAIL, "newpass1");
        assertTrue(texts(account.getWindow().getDecorView()).contains(NAME));
    }

    @Test
    public void pickedPhotoBecomesTheAvatar() throws Exception {
        final ProfilePhotoActivity photo = open(login(EMAIL, PASSWORD), R.id.myProfilePic, ProfilePhotoActivity.class);
        waitForAvatar(photo, "200x200");
        click(photo, R.id.btnChoosePhoto);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64 x 32 PNG built in memory, whose size differs from the seed's 200 x 200, is
        // registered as the content behind the Uri.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Shadows.shadowOf(photo.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the picker's result as the system would, with the picture's Uri as its data.
        Shadows.shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitForAvatar(photo, "64x32");

        // A fresh account screen showing 64x32 means the new photo was kept, not only shown.
        final MyAccount account = start(MyAccount.class, new Intent(photo, MyAccount.class));
        waitForAvatar(account, "64x32");
    }

    /**
     * A screen for the other login state closes at once and sends nothing; on a device, finishing
     * in onCreate skips the rest of the start.
     */
    @Test
    public void screensForTheOtherLoginStateCloseWithoutSending() {
        // The address_id extra is given to every type, so EditAddress has an id to work with.
        Intent address = new Intent().putExtra("address_id", "1");
        for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(MyAccount.class, EditProfile.class, AddAddress.class, EditAddress.class)) {
            assertTrue(Robolectric.buildActivity(type, address).create().get().isFinishing());
        }
        // No request reached the server while logged out.
        assertEquals(Collections.emptyList(), requested);
        login(EMAIL, PASSWORD);
        waitForRequests();
        // Cleared once the login's own requests have finished, so only Register's traffic is
        // checked.
        requested.clear();
        assertTrue(Robolectric.buildActivity(Register.class).create().get().isFinishing());
        assertEquals(Collections.emptyList(), requested);
    }

    /** A load that fails after the user left its account or address screen shows no dialog. */
    @Test
    public void accountLeftBeforeItsProfileFailsShowsNoDialog() throws Exception {
        login(EMAIL, PASSWORD);
        waitForRequests();
        final CountDownLatch left = new CountDownLatch(1);
        // Every request waits on the latch, so no answer can arrive until all four screens have
        // been opened and finished.
        replaceServer(exchange -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Then answers 500 with no body (-1), so each pending load fails.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
            exchange.close();
        });
        for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(MyAccount.class, EditProfile.class, AddAddress.class, EditAddress.class)) {
            start(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("address_id", "1")).finish();
        }
        left.countDown();
        waitForRequests();
        // Progress dialogs are shown while loading and are left out of the count; any other dialog
        // would be an error shown for a screen already closed.
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(dialog -> !(dialog instanceof ProgressDialog)).count());
    }

    /** The server no longer knows the session (it restarted): the screen logs out locally. */
    @Test
    public void loginRequiredLogsOutLocally() throws Exception {
        login(EMAIL, PASSWORD);
        int port = server.port();
        // A new server on the same port has no sessions, so the stored login is unknown to it.
        server.stop();
        server = ShopServer.start(port);
        final MyAccount account = start(MyAccount.class, new Intent(RuntimeEnvironment.getApplication(), MyAccount.class));
        waitFor(() -> dialogText().contains("You must be logged in"));
        assertTrue(account.isFinishing());
        assertFalse(loggedIn());
        // The stored user details are empty, so the logout reached the local database as well.
        assertTrue(LoginTest.db().getUserDetails().isEmpty());
    }
}
