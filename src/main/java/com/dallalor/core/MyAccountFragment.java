/*
 * Shows the signed-in user's account details and lets them be edited and sent to the server.
 * onCreateView fills the fields from GenVars.User and wires the keyboard, date picker and
 * password-dialog listeners. It then picks one of two modes from GenVars.get_loggedType. Both
 * update paths capture the name, email and birthday into fields and pass them to UserTasks.
 * onReceiveResult copies those captured values into GenVars.User only on success.
 * showWorkingControls switches between the progress bar and the red or blue result line
 * throughout.
 */
package com.dallalor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ro.evtedor.RTUI.R;

public class MyAccountFragment extends Fragment {

	EditText editFullName;
	EditText editEmail;
	Button btnChangePassword;
	ProgressBar progress_bar_myAccount;
	TextView txtResult;

	Button btnUpdateAccount_1;

	/**
	 * Values captured when a request is sent and held until onReceiveResult; both onUpdateAccount
	 * and updateAccountPwd overwrite them, so the last request sent decides what a later success
	 * stores.
	 */
	String fullName;
	String email;
	String birthday;

	TextView editBirthday;
	TextView txtFullName;

	private ImageView image_fb_snall;

	public MyAccountFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.myaccount_fragment, container, false);

		progress_bar_myAccount = (ProgressBar) rootView.findViewById(R.id.progress_bar_myAccount);
		txtResult = (TextView) rootView.findViewById(R.id.txtResult);
		btnChangePassword = (Button) rootView.findViewById(R.id.btnChangePassword);
		btnUpdateAccount_1 = (Button) rootView.findViewById(R.id.btnUpdateAccount_1);
		txtFullName = (TextView) rootView.findViewById(R.id.txtFullName);
		editFullName = (EditText) rootView.findViewById(R.id.editFullName);
		editEmail = (EditText) rootView.findViewById(R.id.editEmail);
		editBirthday = (TextView) rootView.findViewById(R.id.editBirthday);

		// The name goes into both the editable field and the read-only label; the mode check at
		// the end decides which one is visible.
		String full_name = GenVars.User.get_name(getActivity());
		if (full_name != null && !full_name.isEmpty()) {
			editFullName.setText(full_name);
			txtFullName.setText(full_name);
		}
		if (GenVars.User.get_email(getActivity()) != null && !GenVars.User.get_email(getActivity()).isEmpty()) {
			// The "Email: " label is written into the EditText itself, so the update methods must
			// strip it before sending.
			editEmail.setText("Email: " + GenVars.User.get_email(getActivity()));
		}
		if (GenVars.User.birthday != null && !GenVars.User.birthday.isEmpty()) {
			// Like the email, the birthday carries its label inside the view's text, and the
			// update methods remove it again.
			editBirthday.setText("Birthday (Optional): " + GenVars.User.birthday);
		}

		// Starts with the progress bar hidden and an empty red result line.
		showWorkingControls(false, false, "");

		hideKeyboad(rootView);

		// Installs the birthday click listener; this must run before the read-only branch below,
		// because setOnClickListener makes a view clickable again and would undo
		// setClickable(false).
		setShowDatePicher(rootView);

		onChangePassword(rootView);

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// When get_loggedType returns false, every field is locked, the update and password
		// buttons are hidden, and the read-only name label replaces the editable one.
		if (!GenVars.get_loggedType(getActivity())) {

			showImage(rootView);
			String id = GenVars.get_fb_id(getActivity());
			if (id != null && !id.isEmpty()) {
				// image_fb_snall is assigned in showImage on the line above, so that call must
				// come first or the downloader gets a null view.
				FbImageDownloader taskimg = new FbImageDownloader(getActivity(), image_fb_snall);
				taskimg.execute(id);
			}

			editFullName.setEnabled(false);
			editEmail.setEnabled(false);
			editBirthday.setClickable(false);
			btnUpdateAccount_1.setVisibility(View.GONE);
			btnChangePassword.setVisibility(View.GONE);
			txtFullName.setVisibility(View.VISIBLE);
			editFullName.setVisibility(View.GONE);
		} else {
			txtFullName.setVisibility(View.GONE);
			editFullName.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	private void showImage(View rootView) {
		String full_name = GenVars.User.get_name(getActivity());
		image_fb_snall = (ImageView) rootView.findViewById(R.id.image_fb_snall);
		if (full_name != null && !full_name.isEmpty()) {
			image_fb_snall.setVisibility(View.VISIBLE);
		} else {
			image_fb_snall.setVisibility(View.GONE);
		}
	}

	/**
	 * ctx must be an Activity because of the cast; if no view has focus there is no window token,
	 * so the method returns without hiding anything.
	 */
	public static void hideKeyboard1(Context ctx) {
		InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = ((Activity) ctx).getCurrentFocus();
		if (v == null)
			return;
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void hideKeyboad(View rootView) {

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		LinearLayout lin = (LinearLayout) rootView.findViewById(R.id.mainl);
		// Tapping the background layout hides the soft keyboard, so the user can dismiss it after
		// typing.
		lin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				hideKeyboard1(getActivity());
			}
		});
	}

	private void showDatePicker() {
		// The picker opens 21 years before today: if today is day D of month M in year Y, it shows
		// D/M/(Y-21).
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.add(Calendar.YEAR, -21);
		DatePickerDialog datePicker1 = new DatePickerDialog(getActivity(), datePickerListener, cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// Dates after now cannot be picked.
		datePicker1.getDatePicker().setMaxDate(new Date().getTime());
		datePicker1.show();
	}

	public void onShowDatePicker(View v) {
		showDatePicker();
	}

	public void setCancelUpdate(View v) {

		Button clickButton = (Button) v.findViewById(R.id.btnCancel_1);
		clickButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
	}

	public void setShowDatePicher(View v) {

		// This looks the birthday view up again in v and does not use the field; with the root
		// view from onCreateView, both refer to the same view.
		TextView editBirthday = (TextView) v.findViewById(R.id.editBirthday);

		editBirthday.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDatePicker();
			}
		});
	}

	/**
	 * Sends the name and the email with the prefix removed; the password and the last argument are
	 * null. The birthday, its label removed, is captured here but only stored locally, in
	 * onReceiveResult.
	 */
	public void onUpdateAccount(View v) {

		// Shows the progress bar and hides the result line until onReceiveResult runs.
		showWorkingControls(true, false, "");

		fullName = editFullName.getText().toString();
		email = editEmail.getText().toString();
		email = email.replace("Email: ", "");

		birthday = editBirthday.getText().toString().replace("Birthday (Optional): ", "");

		UserTasks task = new UserTasks(this);
		task.updateUser(fullName, email, null, null);
	}

	/**
	 * On failure the stored user data is left as it was, and the message appears in red.
	 */
	public void onReceiveResult(boolean success, String message) {

		if (success) {
			GenVars.User.set_name(getActivity(), fullName);
			GenVars.User.set_email(getActivity(), email);
			// Name and email go through setters that take the activity, while the birthday is
			// assigned straight to the in-memory field.
			GenVars.User.birthday = birthday;
		}
		showWorkingControls(false, success, message);
	}

	/**
	 * started picks between the progress bar and the result line; result picks the colour. For
	 * example, (false, true, "Saved") hides the bar and shows "Saved" in blue.
	 */
	private void showWorkingControls(boolean started, boolean result, String message) {

		progress_bar_myAccount.setVisibility(started ? View.VISIBLE : View.GONE);
		txtResult.setVisibility(started ? View.GONE : View.VISIBLE);
		// The colour and text are set even while the line is hidden, so they are already in place
		// when it becomes visible.
		txtResult.setTextColor(result ? Color.BLUE : Color.RED);
		txtResult.setText(message);
	}

	public void onChangePassword(View v) {

		Button clickButton = (Button) v.findViewById(R.id.btnChangePassword);
		clickButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				changePwd();
			}
		});
	}

	private void changePwd() {

		LayoutInflater li = LayoutInflater.from(getActivity());
		final View promptView = li.inflate(R.layout.prompt_password, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		// set the password prompt view to the alertdialog builder
		alertDialogBuilder.setView(promptView);

		// set dialog message
		alertDialogBuilder.setTitle("Change Password").setCancelable(false).setPositiveButton("OK", null)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					// Cancel closes the dialog with no request sent.
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		try {
			final AlertDialog alertD = alertDialogBuilder.create();
			alertD.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {

					// The positive button exists only once the dialog is shown, so its listener is
					// replaced here; the dialog then closes only when onClickOKChangePwd returns
					// true, and a failed check leaves it open with an error.
					Button b = alertD.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (onClickOKChangePwd(promptView)) {
								alertD.dismiss();
							}
						}
					});
				}
			});
			alertD.show();
		} catch (Exception ex) {

		}
	}

	/**
	 * Returns true only when both entries are equal and non-empty, after the update has been
	 * started. The mismatch check runs first, so "abc" and "abd" give the mismatch message, while
	 * two empty entries give the empty-password message.
	 */
	private boolean onClickOKChangePwd(View promptView) {

		boolean bClose = false;

		EditText editPwd = (EditText) promptView.findViewById(R.id.editPwd);
		EditText editPWdConfirm = (EditText) promptView.findViewById(R.id.editPWdConfirm);
		String password1 = editPwd.getText().toString();
		String password2 = editPWdConfirm.getText().toString();

		if (!password1.equals(password2)) {

			ProgressBar progress_bar_myAccount_prompt = (ProgressBar) promptView
					.findViewById(R.id.progress_bar_myAccount_prompt);
			TextView txtResult_prompt = (TextView) promptView.findViewById(R.id.txtResult_prompt);

			progress_bar_myAccount_prompt.setVisibility(View.GONE);
			txtResult_prompt.setVisibility(View.VISIBLE);
			txtResult_prompt.setTextColor(Color.RED);
			txtResult_prompt.setText("Password does not match the confirm password.");

		} else {
			// Reached only when the two entries are equal.
			if (password1 != null && !password1.isEmpty() && password2 != null && !password2.isEmpty()) {
				// The request is sent before the dialog closes, and its result appears in the
				// fragment's result line, not in the dialog.
				updateAccountPwd(password1);
				bClose = true;
			} else {

				ProgressBar progress_bar_myAccount_prompt = (ProgressBar) promptView.findViewById(R.id.progress_bar_myAccount_prompt);
				TextView txtResult_prompt = (TextView) promptView.findViewById(R.id.txtResult_prompt);

				progress_bar_myAccount_prompt.setVisibility(View.GONE);
				txtResult_prompt.setVisibility(View.VISIBLE);
				txtResult_prompt.setTextColor(Color.RED);
				txtResult_prompt.setText("The password cannot be empty.");
			}
		}
		return bClose;
	}

	/**
	 * Follows the same steps as onUpdateAccount but also sends the new password.
	 */
	public void updateAccountPwd(String password) {

		showWorkingControls(true, false, "");

		fullName = editFullName.getText().toString();
		email = editEmail.getText().toString();
		email = email.replace("Email: ", "");

		birthday = editBirthday.getText().toString().replace("Birthday (Optional): ", "");

		UserTasks task = new UserTasks(this);
		task.updateUser(fullName, email, password, null);
	}

	/**
	 * selectedMonth is 0-based, hence the +1. There is no zero padding: year 2000, month index 4,
	 * day 3 gives "5/3/2000". The date is only shown; an update stores it.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			String year1 = String.valueOf(selectedYear);
			String month1 = String.valueOf(selectedMonth + 1);
			String day1 = String.valueOf(selectedDay);

			editBirthday.setText("Birthday (Optional): " + month1 + "/" + day1 + "/" + year1);
		}
	};

}
