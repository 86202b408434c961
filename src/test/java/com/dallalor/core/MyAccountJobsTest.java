/*
 * Robolectric tests for the My Account screen, reached through the drawer of the main screen. For
 * an email account, the test picks a birthday, updates the name on the server and in GenVars.User,
 * then runs the change-password prompt through its empty and mismatch errors until it posts the
 * new password. For a Facebook login, the same screen must be read-only: no edit name field, a
 * disabled email field, no update or password buttons, and a loaded profile picture.
 */
package com.dallalor.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class MyAccountJobsTest {

	private static final String ANNA = "anna@example.com";

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Every test starts signed in with the same account, before any screen is opened.
	 */
	@Before
	public void setUp() {
		AppHost.signedIn(ANNA);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void accountUpdatesNamePasswordAndBirthday() {
		MainActivity main = AppHost.openMain(30.2672, -97.7431);
		View root = PreferencesJobsTest.drawer(main, "My Account").getView();
		assertEquals("Email: " + ANNA, text(root, R.id.editEmail));
		root.findViewById(R.id.editBirthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// With no birthday set, the picker opens 21 years before the current year.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 21, picker.getDatePicker().getYear());
		// DatePicker months are zero-based, so month 4 is May, which the field shows as 5/3/2000.
		picker.updateDate(2000, 4, 3);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("Birthday (Optional): 5/3/2000", text(root, R.id.editBirthday));
		// Choosing a date only changes the field; GenVars.User.birthday stays null until the
		// account update succeeds.
		assertEquals(null, GenVars.User.birthday);
		((EditText) root.findViewById(R.id.editFullName)).setText("Anna Jones");
		AppHost.tap(root, "Update Account");
		// The update is asynchronous, so the test waits for the success message before checking
		// the server and the local user.
		assertTrue(AppHost.waitFor(() -> "Your account has been updated.".equals(text(root, R.id.txtResult))));
		assertEquals("Anna Jones", AppHost.server.accountName(ANNA));
		assertEquals("Anna Jones", GenVars.User.get_name(main));
		assertEquals("5/3/2000", GenVars.User.birthday);

		AppHost.tap(root, "Change Password");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Idling after the prompt appears lets it finish showing, so that its positive button
		// exists and responds.
		shadowOf(getMainLooper()).idle();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("The password cannot be empty.", text(prompt.getWindow().getDecorView(), R.id.txtResult_prompt));
		((EditText) prompt.findViewById(R.id.editPwd)).setText("newpass");
		((EditText) prompt.findViewById(R.id.editPWdConfirm)).setText("newpas");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A mismatched confirmation keeps the prompt open with an error, so the user can correct
		// it in place.
		assertTrue(prompt.isShowing());
		assertEquals("Password does not match the confirm password.", text(prompt.getWindow().getDecorView(), R.id.txtResult_prompt));
		((EditText) prompt.findViewById(R.id.editPWdConfirm)).setText("newpass");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Matching passwords close the prompt, and the new password then reaches the server
		// asynchronously.
		assertFalse(prompt.isShowing());
		assertTrue(AppHost.waitFor(() -> "newpass".equals(AppHost.server.accountPassword(ANNA))));
		assertTrue(AppHost.waitFor(() -> root.findViewById(R.id.txtResult).isShown()));
		// Changing the password leaves the birthday stored by the earlier update untouched.
		assertEquals("5/3/2000", GenVars.User.birthday);
	}

	@Test
	public void facebookUserSeesReadOnlyAccountWithPicture() {
		Context context = RuntimeEnvironment.getApplication();
		// Setting the logged type to false and storing a Facebook id makes the account screen
		// render the read-only layout.
		GenVars.set_loggedType(context, false);
		GenVars.set_fb_id(context, "777");
		MainActivity main = AppHost.openMain(30.2672, -97.7431);
		View root = PreferencesJobsTest.drawer(main, "My Account").getView();
		assertTrue(AppHost.visibleTexts(root).contains("Anna Smith"));
		assertEquals(View.GONE, root.findViewById(R.id.editFullName).getVisibility());
		assertFalse(root.findViewById(R.id.editEmail).isEnabled());
		assertFalse(AppHost.visibleTexts(root).contains("Update Account"));
		assertFalse(AppHost.visibleTexts(root).contains("Change Password"));
		ImageView picture = root.findViewById(R.id.image_fb_snall);
		assertTrue(picture.isShown());
		assertTrue(AppHost.waitFor(() -> picture.getDrawable() != null));
	}
}
