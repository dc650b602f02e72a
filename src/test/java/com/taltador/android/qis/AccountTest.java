/*
 * Drives the app's account screens under Robolectric against a test server whose store the tests
 * seed and then inspect. Each test starts from the home screen, moves between screens by tapping
 * views, and uses waitUntil for answers that arrive asynchronously. When a screen finishes, its
 * result is handed back to the launching screen by hand with callOnActivityResult. Tests that
 * change the store do so inside synchronized(server.store()), the same lock accountSettings takes.
 * The helpers at the end fill forms, find rows and dialog buttons by their text, and read toasts
 * after resetting ShadowToast.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.facebook.login.LoginManager;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.me.ChangePasswordActivity;
import com.taltador.android.qis.me.EditProfileActivity;
import com.taltador.android.qis.me.FavoriteStoresActivity;
import com.taltador.android.qis.me.MyProfileActivity;
import com.taltador.android.qis.ui.AddFavoriteStoresActivity;
import com.taltador.android.qis.ui.ForgotPasswordActivity;
import com.taltador.android.qis.ui.HBCActivity;
import com.taltador.android.qis.ui.MyHBCActivity;
import com.taltador.android.qis.ui.ProvidePhoneActivity;
import com.taltador.android.qis.ui.ProvideZipCodeActivity;
import com.taltador.android.qis.ui.SignInAnywhereActivity;
import com.taltador.android.qis.ui.SignUpAnywhereActivity;
import com.taltador.android.qis.ui.SmsAuthActivity;
import com.taltador.android.qis.ui.SmsAuthStoresActivity;
import com.taltador.android.qis.ui.qisDeliveryAddressAct;
import com.taltador.android.qis.ui.qisModifyDeliveryAddressAct;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;

import backend.AccountArea;

/** Account jobs from the home screen: sign in, sign up, profile, sign out, passwords. */
public class AccountTest extends AppTestCase {

	/** The Facebook stand-in has no account unless a test hands it one. */
	@Before
	public void noFacebookAccount() {
		// facebookSignInCancelled depends on this reset to reach the cancel toast. Tests that need
		// an account call setTestAccount before home(), so the sign-in screen already sees it.
		LoginManager.setTestAccount(null, null, null);
	}

	@Test
	public void signInFromProfileTabOpensProfile() {
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInFromProfileTab(home);
		// The sign-in screen finishing with RESULT_OK shows that the server accepted the seeded
		// user's credentials.
		waitUntil(signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		// Robolectric does not deliver a finished screen's result to the screen that launched it,
		// so the test hands it to home with request code 12013. The profile opens only after this
		// call, which is why the wait comes after it.
		shadowOf(home).callOnActivityResult(12013, Activity.RESULT_OK, null);
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		// The profile has to show the user's name and address as they come back from the server.
		MyProfileActivity profile = next(home, MyProfileActivity.class);
		assertTrue(texts(profile).contains("Dana Rivera"));
		assertTrue(texts(profile).contains("dana@example.com"));
	}

	@Test
	public void signInChecksAndFailures() {
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInScreen(home);
		// tap returns only a toast raised during the click itself, so these four local checks fail
		// before any request is sent. "pizza" is turned away for its length, while "pizza123"
		// passes.
		assertEquals(home.getString(R.string.alertEmailEmpty), tap(signIn, "", "pizza123"));
		assertEquals(home.getString(R.string.alertEmail), tap(signIn, "dana@", "pizza123"));
		assertEquals(home.getString(R.string.alertPasswordEmpty), tap(signIn, "dana@example.com", ""));
		assertEquals(home.getString(R.string.alertPasswordLength), tap(signIn, "dana@example.com", "pizza"));
		// answer waits for the server's reply. A wrong password and an unknown address both give
		// the same message.
		assertEquals("The e-mail or password is incorrect.", answer(signIn, "dana@example.com", "pizza999"));
		assertEquals("The e-mail or password is incorrect.", answer(signIn, "nobody@example.com", "pizza123"));
		// After a rejected sign-in the screen stays open and the session stays signed out.
		assertFalse(signIn.isFinishing());
		assertFalse(SessionManager.getInstance(home).isLogin());
	}

	@Test
	public void signUpThenPhoneThenFavouriteStores() {
		// Switches off the SMS and HBC offers in the server settings before any screen loads them.
		// The flow checked below then runs from the phone screen straight to the store picker.
		accountSettings(false, false);
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInScreen(home);
		// On the sign-in screen, imgRight leads to sign-up.
		signIn.findViewById(R.id.imgRight).performClick();
		SignUpAnywhereActivity signUp = next(signIn, SignUpAnywhereActivity.class);
		// the zip of where the phone is fills in
		CouponTest.locate(signUp);
		// The zip field is filled asynchronously once a location arrives, so the test waits for
		// the value before it fills the form.
		waitUntil(() -> "78704".equals(text(signUp, R.id.etZipcode)));
		fillSignUp(signUp, "sam@example.com", "secret1", "secret1", "78704", true);
		signUp.findViewById(R.id.btnDone).performClick();
		waitUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
		ProvidePhoneActivity phone = next(signUp, ProvidePhoneActivity.class);
		type(phone, R.id.etPhone, "5125550123");
		// The phone field shows the typed digits formatted as 512-555-0123. The server still
		// stores the bare digits, as checked further down.
		assertEquals("512-555-0123", text(phone, R.id.etPhone));
		phone.findViewById(R.id.btnDone).performClick();
		waitUntil(() -> shadowOf(phone).peekNextStartedActivity() != null);
		AddFavoriteStoresActivity pick = next(phone, AddFavoriteStoresActivity.class);
		ListAdapter stores = listAdapter(pick, R.id.lvStores);
		// The store list loads asynchronously, and four stores are expected.
		waitUntil(() -> stores.getCount() == 4);
		// Taps the second row (index 1). The favourite stored for this user is later expected to
		// have the value "2".
		stores.getView(1, null, null).performClick();
		pick.findViewById(R.id.btnAddFavDone).performClick();
		// Choosing the stores raises a confirmation dialog, and the flow only finishes after Yes
		// is pressed.
		dialogButton(pick.getString(R.string.btnYes)).performClick();
		waitUntil(pick::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());

		// The server record must hold the raw phone digits, the zip, guideFav false and the chosen
		// store. The session must also be signed in.
		JSONObject sam = server.store().userByEmail("sam@example.com");
		assertEquals("5125550123", sam.get("phone"));
		assertEquals("78704", sam.get("zipCode"));
		assertEquals(Boolean.FALSE, sam.get("guideFav"));
		assertEquals("2", AccountArea.favorites(server.store(), (String) sam.get("userId")).values().iterator().next());
		assertTrue(SessionManager.getInstance(home).isLogin());
	}

	@Test
	public void signUpChecksAndDuplicateEmail() {
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInScreen(home);
		signIn.findViewById(R.id.imgRight).performClick();
		SignUpAnywhereActivity up = next(signIn, SignUpAnywhereActivity.class);
		// Each signUpToast call resets the toast and refills every field, so one check cannot leak
		// into the next. The checks run in this order: empty e-mail, malformed e-mail, empty
		// password, short password, mismatch, four-digit zip, unticked terms.
		assertEquals(home.getString(R.string.alertSignUpEmailEmpty), signUpToast(up, "", "secret1", "secret1", "78704", true));
		assertEquals(home.getString(R.string.alertEmail), signUpToast(up, "sam@", "secret1", "secret1", "78704", true));
		assertEquals(home.getString(R.string.alertSignUpPasswordEmpty), signUpToast(up, "sam@example.com", "", "", "78704", true));
		assertEquals(home.getString(R.string.alertPasswordLength), signUpToast(up, "sam@example.com", "abc", "abc", "78704", true));
		assertEquals(home.getString(R.string.alertPasswordMatch), signUpToast(up, "sam@example.com", "secret1", "secret2", "78704", true));
		assertEquals(home.getString(R.string.alertZipcodePattern), signUpToast(up, "sam@example.com", "secret1", "secret1", "7870", true));
		assertTrue(signUpToast(up, "sam@example.com", "secret1", "secret1", "78704", false).contains("Terms of Use"));
		fillSignUp(up, "dana@example.com", "secret1", "secret1", "78704", true);
		ShadowToast.reset();
		up.findViewById(R.id.btnDone).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("An account with this e-mail address already exists.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.store().users().size());
	}

	@Test
	public void viewProfile() {
		MyProfileActivity profile = openProfile(home());
		String shown = texts(profile);
		assertTrue(shown, shown.contains("Dana Rivera | dana@example.com"));
		for (String row : new String[] { "My Favorite Store", "My HBC", "Change Password", "Order History" })
			assertTrue(row, shown.contains(row));
	}

	@Test
	public void editProfile() {
		MyProfileActivity profile = openProfile(home());
		profile.findViewById(R.id.btnEditProfile).performClick();
		EditProfileActivity edit = next(profile, EditProfileActivity.class);
		// The edit form is filled from the seeded user, with the phone formatted and the birth
		// date as MM/dd/yyyy.
		assertEquals("Rivera", text(edit, R.id.etLastName));
		assertEquals("512-555-0199", text(edit, R.id.etPhone));
		assertEquals("03/07/1990", text(edit, R.id.tvBirth));
		type(edit, R.id.etFirstName, "Danielle");
		type(edit, R.id.etPhone, "5125550100");
		edit.findViewById(R.id.btnDone).performClick();
		waitUntil(edit::isFinishing);
		// The changed fields come back as typed, with the phone as bare digits. The gender, which
		// was never touched, must keep its seeded value "female".
		JSONObject dana = server.store().user("1");
		assertEquals("Danielle", dana.get("firstName"));
		assertEquals("5125550100", dana.get("phone"));
		assertEquals("female", dana.get("gender"));
		// The profile only refreshes its name when it resumes, so the test runs onResume itself
		// through resume.
		assertTrue(texts(resume(profile)).contains("Danielle Rivera"));
	}

	@Test
	public void editProfileChecksAndSmsQuestion() {
		// With openSms on and status "approved", a valid save is expected to ask about SMS
		// authorisation again.
		synchronized (server.store()) {
			server.store().user("1").put("openSms", true);
			server.store().user("1").put("authorityStatus", "approved");
		}
		MyProfileActivity profile = openProfile(home());
		profile.findViewById(R.id.btnEditProfile).performClick();
		EditProfileActivity edit = next(profile, EditProfileActivity.class);
		// The checks come in this order: a name containing "!", a six-digit phone and a
		// three-digit zip. Each one is fixed before the next is tried.
		type(edit, R.id.etFirstName, "Dana!");
		assertEquals(edit.getString(R.string.alertInvalidName), tapToast(edit, R.id.btnDone));
		type(edit, R.id.etFirstName, "Dana");
		type(edit, R.id.etPhone, "512555");
		assertEquals(edit.getString(R.string.alertPhoneNumber10), tapToast(edit, R.id.btnDone));
		type(edit, R.id.etPhone, "5125550100");
		type(edit, R.id.etZipcode, "787");
		assertEquals(edit.getString(R.string.alertZipcodePattern), tapToast(edit, R.id.btnDone));
		type(edit, R.id.etZipcode, "78701");
		edit.findViewById(R.id.btnDone).performClick();
		// A valid form raises the SweetAlertDialog asking for SMS authorisation, and it can appear
		// after a delay.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		assertTrue(texts(ShadowDialog.getLatestDialog()).contains(edit.getString(R.string.titleSmsAuth)));
		dialogButton(edit.getString(R.string.btnYes)).performClick();
		waitUntil(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Answering Yes sets the server status back to "pending".
		assertEquals("pending", server.store().user("1").get("authorityStatus"));
		// Passing the edit result to the profile with request code 96 makes the session's user
		// pick up the new status.
		shadowOf(profile).callOnActivityResult(96, Activity.RESULT_OK, null);
		waitUntil(() -> "pending".equals(SessionManager.getInstance(profile).getUser().getAuthorityStatus()));
	}

	@Test
	public void signOut() {
		DesktopActivity home = home();
		MyProfileActivity profile = openProfile(home);
		profile.findViewById(R.id.btnProfileSignOut).performClick();
		// Sign-out asks for confirmation, and nothing happens until OK is pressed.
		dialogButton(profile.getString(R.string.btnOK)).performClick();
		waitUntil(profile::isFinishing);
		assertFalse(SessionManager.getInstance(profile).isLogin());
		// Signing out clears the user's logId on the server to an empty string.
		assertEquals("", server.store().userFields(server.store().user("1")).get("logId"));
		// back to the one home, not a second one above it
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(profile).peekNextStartedActivity().getFlags());
		// The activity started last has to be DesktopActivity.
		next(profile, DesktopActivity.class);
	}

	@Test
	public void changePassword() {
		DesktopActivity home = home();
		MyProfileActivity profile = openProfile(home);
		tapRow(profile, R.id.lvMoreOther, "Change Password");
		ChangePasswordActivity change = next(profile, ChangePasswordActivity.class);
		type(change, R.id.etOldPassword, "pizza123");
		type(change, R.id.etNewPassword, "pasta456");
		type(change, R.id.etConfirmPassword, "pasta456");
		change.findViewById(R.id.btnDone).performClick();
		waitUntil(change::isFinishing);
		// The server's stored password is compared with a fixed encoded value rather than with the
		// typed text.
		assertEquals("cGFzdGE0NTY=", server.store().user("1").get("password"));
	}

	@Test
	public void changePasswordChecksAndWrongOldPassword() {
		MyProfileActivity profile = openProfile(home());
		tapRow(profile, R.id.lvMoreOther, "Change Password");
		ChangePasswordActivity change = next(profile, ChangePasswordActivity.class);
		// passwords fills all three fields on every call. The local checks run in order: empty old
		// password, empty new password, short new password, mismatch.
		assertEquals(change.getString(R.string.alertOldPassword), passwords(change, "", "pasta456", "pasta456"));
		assertEquals(change.getString(R.string.alertNewPassword), passwords(change, "pizza123", "", ""));
		assertEquals(change.getString(R.string.alertPasswordLength), passwords(change, "pizza123", "pasta", "pasta"));
		assertEquals(change.getString(R.string.alertPasswordMatch), passwords(change, "pizza123", "pasta456", "pasta789"));
		// The wrong old password passes the local checks, so the toast only arrives with the
		// server's answer. Because tapToast reset the toast, it stays null until that answer
		// comes.
		passwords(change, "pizza999", "pasta456", "pasta456");
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The old password is incorrect.", ShadowToast.getTextOfLatestToast());
		assertFalse(change.isFinishing());
		// After the failed change, the stored password keeps its seeded value.
		assertEquals("cGl6emExMjM=", server.store().user("1").get("password"));
	}

	@Test
	public void forgotPassword() {
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInScreen(home);
		signIn.findViewById(R.id.tvForgotPassword).performClick();
		ForgotPasswordActivity forgot = next(signIn, ForgotPasswordActivity.class);
		type(forgot, R.id.etEmail, "nobody@example.com");
		forgot.findViewById(R.id.btnDone).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// For an unknown address the server answers with this toast, and the screen stays open so
		// the user can try again.
		assertEquals("No account uses this e-mail address.", ShadowToast.getTextOfLatestToast());
		assertFalse(forgot.isFinishing());
		type(forgot, R.id.etEmail, "dana@example.com");
		forgot.findViewById(R.id.btnDone).performClick();
		waitUntil(forgot::isFinishing);
		// state returns the list the server adds each reset request to. Holding only dana's
		// address proves the unknown address caused no send.
		List<String> sent = server.store().state("resetEmails", ArrayList::new);
		assertEquals(Arrays.asList("dana@example.com"), sent);
	}

	@Test
	public void addAndChooseDeliveryAddress() {
		DesktopActivity home = home();
		signIn(home);
		ResourceNavigator.gotoDeliveryAddressAct(null, 7); // as the delivery order and reward screens do
		qisDeliveryAddressAct list = next(home, qisDeliveryAddressAct.class);
		waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null); // no address yet: the new-address screen
		qisModifyDeliveryAddressAct add = next(list, qisModifyDeliveryAddressAct.class);
		// The new-address form is filled from the profile. The full name goes into the first-name
		// field and the phone is formatted.
		assertEquals("Dana Rivera", text(add, R.id.etFirstName));
		assertEquals("512-555-0199", text(add, R.id.etPhone));
		type(add, R.id.etAddress, "700 Lavaca St");
		type(add, R.id.etCity, "Austin");
		pickState(add, "Texas");
		// pickState chooses by the full state name, and the field then shows the two-letter code.
		assertEquals("TX", text(add, R.id.tvState));
		add.findViewById(R.id.btnDeliveryDone).performClick();
		waitUntil(add::isFinishing);
		// The add screen's result is handed back to the list by hand, with request code 0, so that
		// the list reloads.
		shadowOf(list).callOnActivityResult(0, shadowOf(add).getResultCode(), null);
		ListAdapter rows = listAdapter(list, R.id.lvPtr);
		waitUntil(() -> rows.getCount() == 2); // the address and the footer
		// Done returns the selected address in the result Intent. As the only address, it is both
		// selected and the default, and its zip 78701 comes from the profile.
		list.findViewById(R.id.btnDone).performClick();
		assertTrue(list.isFinishing());
		DeliveryAddressVO chosen = (DeliveryAddressVO) shadowOf(list).getResultIntent()
				.getSerializableExtra(qisDeliveryAddressAct.EXTRA_DELIVERY_ADDRESS);
		assertEquals("700 Lavaca St, Austin, TX 78701", chosen.getDetailAddress());
		assertTrue(chosen.isDefault());
	}

	@Test
	public void modifyAndDeleteDeliveryAddress() {
		DesktopActivity home = home();
		signIn(home);
		// The addresses are put straight into the store's list for user "1", under the store lock
		// the server also uses.
		synchronized (server.store()) {
			List<JSONObject> addresses = AccountArea.addresses(server.store(), "1");
			addresses.add(address("501", "Dana Rivera", "700 Lavaca St", true));
			addresses.add(address("502", "Dana Rivera", "1100 Congress Ave", false));
		}
		ResourceNavigator.gotoDeliveryAddressAct(null, 7);
		qisDeliveryAddressAct list = next(home, qisDeliveryAddressAct.class);
		ListAdapter rows = listAdapter(list, R.id.lvPtr);
		// Two addresses plus the footer row make three.
		waitUntil(() -> rows.getCount() == 3);
		list.findViewById(R.id.imgRight).performClick(); // Edit
		// In edit mode, tapping row 1 opens the second address (502) for editing instead of
		// selecting it.
		rows.getView(1, null, null).performClick();
		qisModifyDeliveryAddressAct modify = next(list, qisModifyDeliveryAddressAct.class);
		assertEquals("1100 Congress Ave", text(modify, R.id.etAddress));
		type(modify, R.id.etAddress, "1200 Congress Ave");
		((CheckBox) modify.findViewById(R.id.cbSetAsDefault)).setChecked(true);
		modify.findViewById(R.id.btnDeliveryDone).performClick();
		waitUntil(modify::isFinishing);
		// The server makes the edited address the default and clears the flag on the other one, so
		// only one address stays default.
		JSONObject changed = AccountArea.addresses(server.store(), "1").get(1);
		assertEquals("1200 Congress Ave", changed.get("address"));
		assertEquals(Boolean.TRUE, changed.get("isDefault"));
		assertEquals(Boolean.FALSE, AccountArea.addresses(server.store(), "1").get(0).get("isDefault"));

		// The result makes the list reload. runFor(300) gives that reload time to finish before
		// the second round of edits starts.
		shadowOf(list).callOnActivityResult(0, Activity.RESULT_OK, null);
		runFor(300);
		list.findViewById(R.id.imgRight).performClick(); // Edit again: delete buttons
		// In edit mode each row shows a delete button. Row 0 holds address 501, so 502 is the one
		// that remains.
		rows.getView(0, null, null).findViewById(R.id.btnDelete).performClick();
		dialogButton(list.getString(R.string.btnYes)).performClick();
		waitUntil(() -> rows.getCount() == 2);
		assertEquals(1, AccountArea.addresses(server.store(), "1").size());
		assertEquals("502", AccountArea.addresses(server.store(), "1").get(0).get("addressId"));
	}

	@Test
	public void deliveryAddressChecks() {
		DesktopActivity home = home();
		signIn(home);
		synchronized (server.store()) {
			AccountArea.addresses(server.store(), "1").add(address("501", "Dana Rivera", "700 Lavaca St", true));
		}
		ResourceNavigator.gotoDeliveryAddressAct(null, 7);
		qisDeliveryAddressAct list = next(home, qisDeliveryAddressAct.class);
		ListAdapter rows = listAdapter(list, R.id.lvPtr);
		waitUntil(() -> rows.getCount() == 2);
		rows.getView(0, null, null).performClick(); // unselects the default
		// Done with no address selected shows a toast and does not finish the screen.
		assertEquals("Please choose one!", tapToast(list, R.id.btnDone));
		// Opens the add screen directly, the same way the list does, with request code 0.
		BaseNavigator.startActivityForResult(qisModifyDeliveryAddressAct.createIntent(), 0);
		qisModifyDeliveryAddressAct add = next(list, qisModifyDeliveryAddressAct.class);
		// The checks come in this order: empty first name, invalid name, six-digit phone, empty
		// address, empty state. alertEmpty is formatted with each field's label.
		type(add, R.id.etFirstName, "");
		assertEquals(add.getString(R.string.alertEmpty, "First Name"), tapToast(add, R.id.btnDeliveryDone));
		type(add, R.id.etFirstName, "Dana!");
		assertEquals(add.getString(R.string.alertInvalidName), tapToast(add, R.id.btnDeliveryDone));
		type(add, R.id.etFirstName, "Dana");
		type(add, R.id.etPhone, "512555");
		assertEquals(add.getString(R.string.alertPhoneNumber), tapToast(add, R.id.btnDeliveryDone));
		type(add, R.id.etPhone, "5125550199");
		assertEquals(add.getString(R.string.alertEmpty, "Billing Address"), tapToast(add, R.id.btnDeliveryDone));
		type(add, R.id.etAddress, "700 Lavaca St");
		assertEquals(add.getString(R.string.alertEmpty, "State"), tapToast(add, R.id.btnDeliveryDone));
	}

	@Test
	public void favouriteStores() {
		synchronized (server.store()) {
			// The favourites map for user "1" gets the value "3", which is the store id that the
			// row has to carry.
			AccountArea.favorites(server.store(), "1").put("901", "3");
		}
		MyProfileActivity profile = openProfile(home());
		tapRow(profile, R.id.lvMoreOther, "My Favorite Store");
		FavoriteStoresActivity favs = next(profile, FavoriteStoresActivity.class);
		ListAdapter rows = listAdapter(favs, R.id.lvPtr);
		waitUntil(() -> rows.getCount() == 1);
		View row = rows.getView(0, null, null);
		// The row shows the store name the server gives for store "3".
		assertEquals("Taltador Pizza Hyde Park", ((TextView) row.findViewById(R.id.tvStoreName)).getText().toString());
		row.performClick();
		// Tapping the row starts the next screen with extra_store_id set to "3".
		// getNextStartedActivity also takes that Intent off the queue.
		assertEquals("3", shadowOf(favs).getNextStartedActivity().getStringExtra("extra_store_id"));
	}

	@Test
	public void noFavouriteStoresShowsTheServersNote() {
		MyProfileActivity profile = openProfile(home());
		tapRow(profile, R.id.lvMoreOther, "My Favorite Store");
		FavoriteStoresActivity favs = next(profile, FavoriteStoresActivity.class);
		// With no favourites, the empty view shows the text that comes with the server's answer.
		// That answer arrives asynchronously, hence the wait.
		waitUntil(() -> text(favs, R.id.tvEmpty).equals("You have no favourite stores yet."));
	}

	@Test
	public void smsAuthorisationAfterSignIn() {
		// With openSms on and status "pending", a successful sign-in goes on to SmsAuthActivity
		// instead of finishing.
		synchronized (server.store()) {
			server.store().user("1").put("openSms", true);
			server.store().user("1").put("authorityStatus", "pending");
		}
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInFromProfileTab(home);
		waitUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null);
		SmsAuthActivity sms = next(signIn, SmsAuthActivity.class);
		assertEquals("dana@example.com", text(sms, R.id.etEmail));
		assertEquals("512-555-0199", text(sms, R.id.etPhone));
		sms.findViewById(R.id.btnDone).performClick();
		waitUntil(() -> shadowOf(sms).peekNextStartedActivity() != null);
		AddFavoriteStoresActivity stores = next(sms, AddFavoriteStoresActivity.class); // which stores may text
		ListAdapter rows = listAdapter(stores, R.id.lvStores);
		waitUntil(() -> rows.getCount() == 4);
		// Rows 0 and 2 are picked, which gives the set {"1","3"} checked at the end.
		rows.getView(0, null, null).performClick();
		rows.getView(2, null, null).performClick();
		stores.findViewById(R.id.btnAddFavDone).performClick();
		waitUntil(stores::isFinishing);
		// The results pass back by hand. The picker's result goes to the SMS screen with 320,
		// which then finishes with 519. That 519 goes to sign-in with 321, which then finishes
		// with RESULT_OK.
		shadowOf(sms).callOnActivityResult(320, shadowOf(stores).getResultCode(), null);
		assertEquals(519, shadowOf(sms).getResultCode());
		shadowOf(signIn).callOnActivityResult(321, 519, null);
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals("approved", server.store().user("1").get("authorityStatus"));
		assertEquals(new LinkedHashSet<>(Arrays.asList("1", "3")), AccountArea.smsAuthorised(server.store(), "1"));
	}

	@Test
	public void smsAuthorisedStoresFromProfile() {
		synchronized (server.store()) {
			server.store().user("1").put("openSms", true);
			server.store().user("1").put("authorityStatus", "approved");
			// With the status "approved", the "SMS Authorization" row opens the store list,
			// already holding stores 1, 2 and 3.
			AccountArea.smsAuthorised(server.store(), "1").addAll(Arrays.asList("1", "2", "3"));
		}
		MyProfileActivity profile = openProfile(home());
		tapRow(profile, R.id.lvMoreOther, "SMS Authorization");
		SmsAuthStoresActivity stores = next(profile, SmsAuthStoresActivity.class);
		ListAdapter rows = listAdapter(stores, R.id.lvStores);
		waitUntil(() -> rows.getCount() == 4);
		// Row 0 shows as checked because store "1" was seeded as authorised.
		assertTrue(((CheckBox) rows.getView(0, null, null).findViewById(R.id.chbAddFav)).isChecked());
		ShadowToast.reset();
		rows.getView(3, null, null).performClick(); // a fourth store: over the brand's limit of 3
		// The toast text is formatted with the limit 3.
		assertEquals(stores.getString(R.string.txtToastAddAuthStores, 3), ShadowToast.getTextOfLatestToast());
		// Unchecking row 1 (store "2") makes room, so row 3 (store "4") is then accepted. That
		// leaves {"1","3","4"}.
		rows.getView(1, null, null).performClick(); // unchecks
		rows.getView(3, null, null).performClick();
		stores.findViewById(R.id.btnAddFavDone).performClick();
		waitUntil(stores::isFinishing);
		assertEquals(new LinkedHashSet<>(Arrays.asList("1", "3", "4")), AccountArea.smsAuthorised(server.store(), "1"));
	}

	@Test
	public void smsAuthorisationChecks() {
		synchronized (server.store()) {
			server.store().user("1").put("openSms", true);
			// With the status "refuse", the same profile row opens SmsAuthActivity instead of the
			// store list.
			server.store().user("1").put("authorityStatus", "refuse");
		}
		MyProfileActivity profile = openProfile(home());
		tapRow(profile, R.id.lvMoreOther, "SMS Authorization");
		SmsAuthActivity sms = next(profile, SmsAuthActivity.class);
		// The checks come in this order: empty phone, six-digit phone, unticked policy box. None
		// of them may change the server status.
		type(sms, R.id.etPhone, "");
		assertEquals(sms.getString(R.string.alertEmpty, "phone number"), tapToast(sms, R.id.btnDone));
		type(sms, R.id.etPhone, "512555");
		assertEquals(sms.getString(R.string.alertPhoneNumber), tapToast(sms, R.id.btnDone));
		type(sms, R.id.etPhone, "5125550199");
		((CheckBox) sms.findViewById(R.id.cbSmsAuthPolicy)).setChecked(false);
		assertTrue(tapToast(sms, R.id.btnDone).startsWith("Please agree to receive text messages from "));
		assertEquals("refuse", server.store().user("1").get("authorityStatus"));
	}

	@Test
	public void joinHbcAfterSignIn() {
		synchronized (server.store()) {
			// With isGuidingHbc at 0, a successful sign-in goes on to the HBC screen.
			server.store().user("1").put("isGuidingHbc", 0);
		}
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInFromProfileTab(home);
		waitUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null);
		HBCActivity hbc = next(signIn, HBCActivity.class);
		assertEquals("Dana", text(hbc, R.id.etFirstName));
		assertEquals("512-555-0199", text(hbc, R.id.etPhone));
		// This screen shows the birth date as "Mar 7, 1990", while the edit-profile form shows
		// 03/07/1990.
		assertEquals("Mar 7, 1990", text(hbc, R.id.tvYourBirthDate));
		// The first child of the container is the form for family member #1.
		View member = ((ViewGroup) hbc.findViewById(R.id.linEditFamilyMemberBirthDate)).getChildAt(0);
		((EditText) member.findViewById(R.id.etFamilyFirstName)).setText("Leo");
		((EditText) member.findViewById(R.id.etFamilyLastName)).setText("Rivera");
		// The month is zero-based, so 5 means June and the server stores 2015-06-20.
		pickDate(member.findViewById(R.id.tvFamilyBirthDate), 2015, 5, 20);
		hbc.findViewById(R.id.btnDone).performClick();
		waitUntil(hbc::isFinishing);
		// The HBC result is handed to sign-in with request code 322, and sign-in then finishes
		// with RESULT_OK.
		shadowOf(signIn).callOnActivityResult(322, shadowOf(hbc).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		JSONObject dana = server.store().user("1");
		// Joining sets both joinHbcStatus and isGuidingHbc to 1. The member that was added is read
		// at index 1 of the user's member list.
		assertEquals(1, dana.get("joinHbcStatus"));
		assertEquals(1, dana.get("isGuidingHbc"));
		Map<String, JSONArray> members = server.store().state("hbcMembers", HashMap::new);
		assertEquals("2015-06-20", ((JSONObject) members.get("1").get(1)).get("birthday"));
	}

	@Test
	public void skipHbcAfterSignIn() {
		synchronized (server.store()) {
			server.store().user("1").put("isGuidingHbc", 0);
		}
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInFromProfileTab(home);
		waitUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null);
		HBCActivity hbc = next(signIn, HBCActivity.class);
		hbc.findViewById(R.id.btnSkip).performClick();
		waitUntil(hbc::isFinishing);
		// Skipping finishes the screen with result code 711 instead of RESULT_OK.
		assertEquals(711, shadowOf(hbc).getResultCode());
		// Even after a skip, isGuidingHbc becomes 1, so the screen is not offered again, while
		// joinHbcStatus stays 0.
		assertEquals(1, server.store().user("1").get("isGuidingHbc"));
		assertEquals(0, server.store().user("1").get("joinHbcStatus"));
	}

	@Test
	public void hbcChecksFromProfile() {
		MyProfileActivity profile = openProfile(home());
		// While joinHbcStatus is 0, the "My HBC" row opens the join form. Here it is submitted
		// through imgRight instead of btnDone.
		tapRow(profile, R.id.lvMoreOther, "My HBC");
		HBCActivity hbc = next(profile, HBCActivity.class);
		type(hbc, R.id.etFirstName, "");
		assertEquals(hbc.getString(R.string.alertEmpty, "first name"), tapToast(hbc, R.id.imgRight));
		type(hbc, R.id.etFirstName, "Dana");
		type(hbc, R.id.etPhone, "512555");
		assertEquals(hbc.getString(R.string.alertPhoneNumber), tapToast(hbc, R.id.imgRight));
		type(hbc, R.id.etPhone, "5125550199");
		type(hbc, R.id.etZipCode, "787");
		assertEquals(hbc.getString(R.string.alertZipcodePattern), tapToast(hbc, R.id.imgRight));
		type(hbc, R.id.etZipCode, "78701");
		View member = ((ViewGroup) hbc.findViewById(R.id.linEditFamilyMemberBirthDate)).getChildAt(0);
		((EditText) member.findViewById(R.id.etFamilyFirstName)).setText("Leo");
		((EditText) member.findViewById(R.id.etFamilyLastName)).setText("Rivera");
		// A family member with names but no birth date is rejected, and the message is formatted
		// with "#1" for the first member.
		assertEquals(hbc.getString(R.string.alertFamilyBirthDate, "#1"), tapToast(hbc, R.id.imgRight));
		assertEquals(0, server.store().user("1").get("joinHbcStatus"));
	}

	@Test
	public void myHbc() {
		synchronized (server.store()) {
			server.store().user("1").put("joinHbcStatus", 1);
			Map<String, JSONArray> members = server.store().state("hbcMembers", HashMap::new);
			// Type 1 marks the user's own entry and type 2 the family member. The screen shows the
			// display dates as given.
			members.put("1", (JSONArray) JSONValue.parse("[{\"type\":1,\"firstName\":\"Dana\",\"lastName\":\"Rivera\","
					+ "\"phone\":\"5125550199\",\"zipCode\":\"78701\",\"birthday\":\"1990-03-07\",\"displayBirthdate\":\"Mar 7, 1990\"},"
					+ "{\"type\":2,\"firstName\":\"Leo\",\"lastName\":\"Rivera\",\"phone\":\"\",\"zipCode\":\"\","
					+ "\"birthday\":\"2015-06-20\",\"displayBirthdate\":\"Jun 20, 2015\"}]"));
		}
		MyProfileActivity profile = openProfile(home());
		tapRow(profile, R.id.lvMoreOther, "My HBC");
		MyHBCActivity mine = next(profile, MyHBCActivity.class);
		// The member data loads asynchronously, so the test waits for the name first.
		waitUntil(() -> text(mine, R.id.tvName).equals("Dana Rivera"));
		assertEquals("512-555-0199", text(mine, R.id.tvMobilePhone));
		assertEquals("Mar 7, 1990", text(mine, R.id.tvYourBirthDate));
		String shown = texts(mine);
		assertTrue(shown, shown.contains("Leo Rivera") && shown.contains("Jun 20, 2015"));
	}

	@Test
	public void facebookSignInThenZipCode() {
		// Both offers are off, so the steps after the zip screen come down to the store picker
		// alone.
		accountSettings(false, false);
		LoginManager.setTestAccount("fb-77", "Kim Lee", "kim@example.com");
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInScreen(home);
		signIn.findViewById(R.id.btnFBsignin).performClick();
		waitUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null);
		// A new Facebook account has no zip, so sign-in asks for one before finishing.
		ProvideZipCodeActivity zip = next(signIn, ProvideZipCodeActivity.class);
		type(zip, R.id.etZipCode, "787");
		assertEquals(zip.getString(R.string.alertZipcodePattern), tapToast(zip, R.id.btnDone));
		type(zip, R.id.etZipCode, "78751");
		zip.findViewById(R.id.btnDone).performClick();
		waitUntil(() -> shadowOf(zip).peekNextStartedActivity() != null);
		AddFavoriteStoresActivity pick = next(zip, AddFavoriteStoresActivity.class);
		// Skip finishes the picker straight away, with no request to the server.
		pick.findViewById(R.id.btnAddFavSkip).performClick();
		assertTrue(pick.isFinishing());
		// The results pass back by hand: the picker's to the zip screen with 320, then the zip
		// screen's to sign-in with 1003.
		shadowOf(zip).callOnActivityResult(320, shadowOf(pick).getResultCode(), null);
		assertTrue(zip.isFinishing());
		shadowOf(signIn).callOnActivityResult(1003, shadowOf(zip).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		// The new account is stored with type "facebook" and the zip that was typed. The server
		// fills in a time zone, which for 78751 is expected to be America/Chicago.
		JSONObject kim = server.store().userByEmail("kim@example.com");
		assertEquals("facebook", kim.get("type"));
		assertEquals("78751", kim.get("zipCode"));
		assertEquals("America/Chicago", kim.get("timeZone"));
		assertTrue(SessionManager.getInstance(home).isFbSignIn());
	}

	@Test
	public void facebookSignInToAnAccountOfTheSameEmail() {
		// The Facebook account uses the seeded user's address, so the server signs in to user "1"
		// and creates no second user.
		LoginManager.setTestAccount("fb-78", "Dana Rivera", "dana@example.com");
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInScreen(home);
		signIn.findViewById(R.id.btnFBsignin).performClick();
		waitUntil(signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals("This e-mail already has an account; you are signed in to it.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.store().users().size());
		assertEquals("1", SessionManager.getInstance(home).getUserId());
	}

	@Test
	public void facebookSignInCancelled() {
		DesktopActivity home = home();
		SignInAnywhereActivity signIn = signInScreen(home);
		// No test account was set, so the Facebook login ends as cancelled, and the test waits for
		// the toast that follows.
		signIn.findViewById(R.id.btnFBsignin).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Facebook sign in cancle", ShadowToast.getTextOfLatestToast());
		assertFalse(SessionManager.getInstance(home).isLogin());
	}

	// ---- helpers

	/** Taps the date field and sets the date (month 0-based) in the date picker dialog. */
	static void pickDate(View field, int year, int month, int day) {
		// The click has to open a DatePickerDialog, or the cast on the next line fails.
		field.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		// Pressing the positive button delivers the date to the screen's listener.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work waiting on the main looper, so the field shows the new date before the
		// helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds an address record in the shape the server's address list holds. The whole name goes
	 * in firstName, and detailAddress is built as "street, Austin, TX 78701".
	 */
	static JSONObject address(String id, String name, String street, boolean isDefault) {
		JSONObject a = new JSONObject();
		a.put("addressId", id);
		a.put("firstName", name);
		a.put("lastName", "");
		a.put("phone", "5125550199");
		a.put("address", street);
		a.put("city", "Austin");
		a.put("state", "TX");
		a.put("zipCode", "78701");
		a.put("detailAddress", street + ", Austin, TX 78701");
		a.put("isDefault", isDefault);
		return a;
	}

	/** Taps the state field and picks the state by name in the dialog. */
	static void pickState(Activity a, String name) {
		// The reset makes sure getLatestAlertDialog cannot return a dialog from an earlier step.
		ShadowAlertDialog.reset();
		a.findViewById(R.id.tvState).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView states = dialog.getListView();
		for (int i = 0; i < states.getAdapter().getCount(); i++)
			if (name.equals(((Map.Entry<?, ?>) states.getAdapter().getItem(i)).getKey())) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		throw new AssertionError("no state " + name);
	}

	/** Signs the seeded user in and taps the home screen's right tab: the profile. */
	static MyProfileActivity openProfile(DesktopActivity home) {
		// Signs in first, because the profile tab only opens the profile for a signed-in user. The
		// profile then starts asynchronously.
		signIn(home);
		home.findViewById(R.id.rbTabMyProfile).performClick();
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		return next(home, MyProfileActivity.class);
	}

	static <T extends Activity> T resume(T activity) {
		// Calls only onResume, with no pause or stop beforehand, which is enough to make a screen
		// reload its data.
		new Instrumentation().callActivityOnResume(activity);
		return activity;
	}

	static String texts(Dialog dialog) {
		StringBuilder sb = new StringBuilder();
		collectTexts(dialog.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/**
	 * Walks the views depth first and appends the text of every TextView, buttons and edit fields
	 * included, each followed by " | ". For example, views "A" and "B" give "A | B | ".
	 */
	private static void collectTexts(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Taps the row with this title in a list of titled rows (CommonPageListView). */
	static void tapRow(Activity a, int listId, String title) {
		// Rows are matched by content description, not by visible text. Each row is a new view
		// from the adapter, so performClick only reaches a listener set on the row itself, not the
		// list's item-click listener.
		ListView list = (ListView) a.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.contentEquals(row.getContentDescription())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Taps the view and returns the toast shown at once. */
	static String tapToast(Activity a, int id) {
		// The reset means a null return shows that this tap raised no toast. A toast that comes
		// later, after a server answer, is not caught here.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Refills all three password fields on every call, so values from an earlier check never carry
	 * over.
	 */
	private static String passwords(ChangePasswordActivity change, String old, String password, String confirm) {
		type(change, R.id.etOldPassword, old);
		type(change, R.id.etNewPassword, password);
		type(change, R.id.etConfirmPassword, confirm);
		return tapToast(change, R.id.btnDone);
	}

	/** Whether new accounts are offered SMS authorisation and the HBC. */
	static void accountSettings(boolean openSms, boolean openHbc) {
		// Changes the server's accountSettings under the store lock. It has to run before any
		// screen fetches the settings to have an effect.
		synchronized (server.store()) {
			JSONObject settings = (JSONObject) server.data().get("accountSettings");
			settings.put("openSms", openSms);
			settings.put("openHbc", openHbc);
		}
	}

	static String text(Activity a, int id) {
		// Works for both TextView and EditText, and throws ClassCastException for any other kind
		// of view.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static ListAdapter listAdapter(Activity a, int pullToRefreshId) {
		// Unwraps the pull-to-refresh view to its inner list's adapter. Its count includes footer
		// rows, so one address gives a count of 2.
		return ((PullToRefreshListView) a.findViewById(pullToRefreshId)).getRefreshableView().getAdapter();
	}

	/** The button with this text in the dialog shown last. */
	static View dialogButton(String label) {
		// Fails unless the dialog shown last is still showing, so a button cannot be taken from a
		// dialog that has already closed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("dialog is showing", dialog != null && dialog.isShowing());
		View found = find(dialog.getWindow().getDecorView(), label);
		assertTrue("no button " + label, found != null);
		return found;
	}

	/**
	 * Returns the first Button found depth first whose text is exactly the label. Hidden buttons
	 * are skipped, so an invisible button with the same label never matches.
	 */
	private static View find(View v, String label) {
		if (v instanceof Button && label.contentEquals(((Button) v).getText()) && v.getVisibility() == View.VISIBLE)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Sets every field and the terms box on each call, so values from the previous attempt are
	 * always overwritten.
	 */
	private static void fillSignUp(SignUpAnywhereActivity up, String email, String password, String confirm, String zip,
			boolean terms) {
		type(up, R.id.etEmail, email);
		type(up, R.id.etPassword, password);
		type(up, R.id.etConfirmPassword, confirm);
		type(up, R.id.etZipcode, zip);
		((CheckBox) up.findViewById(R.id.cbPrivacyPolicy)).setChecked(terms);
	}

	/**
	 * Reads only a toast raised during the click, which is enough for the local checks. The
	 * duplicate-address test waits separately for the server's toast.
	 */
	private static String signUpToast(SignUpAnywhereActivity up, String email, String password, String confirm,
			String zip, boolean terms) {
		ShadowToast.reset();
		fillSignUp(up, email, password, confirm, zip, terms);
		up.findViewById(R.id.btnDone).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The sign-in screen that the profile tab opens for a signed-out user. */
	static SignInAnywhereActivity signInScreen(DesktopActivity home) {
		// Does not wait, because for a signed-out user the tab starts the sign-in screen during
		// the click.
		home.findViewById(R.id.rbTabMyProfile).performClick();
		return next(home, SignInAnywhereActivity.class);
	}

	/** Signs the seeded user in on the screen the profile tab opens. */
	static SignInAnywhereActivity signInFromProfileTab(DesktopActivity home) {
		// Returns straight after the tap. Callers wait for the screen to finish or for the next
		// screen to start, depending on which path they expect.
		SignInAnywhereActivity signIn = signInScreen(home);
		type(signIn, R.id.etEmail, "dana@example.com");
		type(signIn, R.id.etPassword, "pizza123");
		signIn.findViewById(R.id.btnSignIn).performClick();
		return signIn;
	}

	/**
	 * setText replaces the whole contents, so "" clears the field.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills the sign-in form, taps Sign In and returns the toast shown at once (input checks). */
	private static String tap(SignInAnywhereActivity signIn, String email, String password) {
		// Unlike answer, this does not wait, so it only sees messages raised during the click.
		ShadowToast.reset();
		type(signIn, R.id.etEmail, email);
		type(signIn, R.id.etPassword, password);
		signIn.findViewById(R.id.btnSignIn).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Fills the sign-in form, taps Sign In and returns the toast of the server's answer. */
	private static String answer(SignInAnywhereActivity signIn, String email, String password) {
		ShadowToast.reset();
		type(signIn, R.id.etEmail, email);
		type(signIn, R.id.etPassword, password);
		signIn.findViewById(R.id.btnSignIn).performClick();
		// The server's reply comes asynchronously, and the toast was reset, so null means no reply
		// has arrived yet.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
