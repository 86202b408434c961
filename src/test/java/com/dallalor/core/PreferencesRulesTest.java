/*
 * Robolectric tests for the rules behind the preferences. They cover the request body that
 * Preference_Params builds from GenVars.preferences, how id lists are parsed, and how
 * JSParserPreferences and JSParserEMResult handle nulls and repeated top-level objects. They also
 * check how the category screen arranges parents and children, and what the settings adapter shows
 * for given values. The parser and the fragment read shared static state, so the helpers install
 * each result in GenVars.preferences before it is used.
 */
package com.dallalor.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dallalor.obj.Category;
import com.dallalor.obj.EM_Result;
import com.dallalor.obj.Preference_Params;
import com.dallalor.obj.Preference_Result;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesRulesTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Single quotes are swapped for double quotes so the JSON literals in these tests need no
	 * escaping.
	 */
	private static InputStream in(String json) {
		return new ByteArrayInputStream(json.replace('\'', '"').getBytes(UTF_8));
	}

	/**
	 * The parser stores its result in GenVars.preferences instead of returning it, so this helper
	 * returns that field.
	 */
	private static Preference_Result prefs(String json) throws IOException {
		new JSParserPreferences().readJsonStream(in(json));
		return GenVars.preferences;
	}

	/**
	 * Installs the new result as GenVars.preferences, because Preference_Params and
	 * PreferencesFragment read the values from there.
	 */
	private static Preference_Result prefs(int distance, String notifications, boolean ereceipt, String silent,
			String zip, String walletCode) {
		Preference_Result p = new Preference_Result();
		p.email = "a@b.co";
		p.distance = distance;
		p.notifications = notifications;
		p.ereceipt = ereceipt;
		p.notifications_silent = silent;
		p.view_zip = zip;
		p.wallet_code = walletCode;
		GenVars.preferences = p;
		return p;
	}

	/** Each row as shown: its visible texts and a checkbox as [x] or [ ]; one view is reused. */
	private static List<String> rows(Adapter adapter) {
		List<String> rows = new ArrayList<String>();
		View row = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing the previous row back as convertView makes the adapter refill a recycled
			// view, so state left from an earlier row would show in the output.
			row = adapter.getView(i, row, null);
			StringBuilder s = new StringBuilder();
			ViewGroup group = (ViewGroup) row;
			for (int c = 0; c < group.getChildCount(); c++) {
				View v = group.getChildAt(c);
				if (v.getVisibility() != View.VISIBLE)
					continue;
				if (v instanceof CheckBox)
					s.append(((CheckBox) v).isChecked() ? " [x]" : " [ ]");
				else if (v instanceof TextView && ((TextView) v).length() > 0)
					s.append(s.length() > 0 ? " " : "").append(((TextView) v).getText());
			}
			rows.add(s.toString());
		}
		return rows;
	}

	@Test
	public void preferenceBodyJoinsTheListsAndLeavesOutAnEmptyWallet() {
		// ereceipt true is sent as 1, a null wallet_code as an empty value, and an empty wallet
		// list leaves wallet_coupons out of the body.
		Preference_Result p = prefs(25, "3", true, "0", "1", null);
		p.setCategories("3,12");
		p.setWalletCoupons("");
		assertEquals("email=a@b.co&distance=25&categories=3,12&ereceipt=1&notifications=3&notifications_silent=0"
				+ "&wallet_code=&view_zip=1", new Preference_Params().getURLShort());
		// A null category list is sent as an empty categories value, and a non-empty wallet list
		// adds wallet_coupons after wallet_code.
		p.arCategories = null;
		p.ereceipt = false;
		p.wallet_code = "1234";
		p.setWalletCoupons("1,5");
		assertEquals("email=a@b.co&distance=25&categories=&ereceipt=0&notifications=3&notifications_silent=0"
				+ "&wallet_code=1234&wallet_coupons=1,5&view_zip=1", new Preference_Params().getURLShort());
	}

	@Test
	public void preferenceListsKeepOnlyIntegerIds() {
		Preference_Result p = new Preference_Result();
		assertNull(p.getCategories());
		// Each entry is trimmed and must parse as an int: "x" and 3000000000, which is above
		// Integer.MAX_VALUE, are dropped, -4 is kept, and empty pieces are skipped. getCategories
		// joins the kept ids with commas; before any set it returns null.
		p.setCategories(" 3, x,12,3000000000,-4,");
		assertEquals(Arrays.asList("3", "12", "-4"), p.arCategories);
		assertEquals("3,12,-4", p.getCategories());
		p.setCategories("");
		assertEquals("", p.getCategories());
		// The empty piece between the commas and the trailing space are both ignored.
		p.setWalletCoupons("7,,8 ");
		assertEquals(Arrays.asList("7", "8"), p.arWallet_coupons);
	}

	@Test
	public void preferencesParserDefaultsNullsAndKeepsTheLaterObject() throws IOException {
		// Every null falls back to a default: strings become "", distance 0, ereceipt false,
		// wallet_code null and the wallet list empty. The unknown "extra" array is skipped without
		// error.
		Preference_Result p = prefs("{'usersPreferences':{'email':null,'distance':null,'categories':null,'ereceipt':null,"
				+ "'notifications':null,'notifications_silent':null,'wallet_code':null,'wallet_coupons':null,"
				+ "'view_zip':null,'extra':[1,{}]}}");
		assertEquals("", p.email);
		assertEquals(0, p.distance);
		assertEquals("", p.getCategories());
		assertFalse(p.ereceipt);
		assertEquals("", p.notifications);
		assertEquals("", p.notifications_silent);
		assertNull(p.wallet_code);
		assertTrue(p.arWallet_coupons.isEmpty());
		assertEquals("", p.view_zip);

		// A numeric ereceipt of 1 reads as true, and the string "NULL" for wallet_code reads as
		// null.
		p = prefs("{'usersPreferences':{'distance':25,'ereceipt':1,'wallet_code':'NULL','categories':'11,12'}}");
		assertEquals(25, p.distance);
		assertTrue(p.ereceipt);
		assertNull(p.wallet_code);
		assertEquals("11,12", p.getCategories());

		// When an error object follows usersPreferences, the later object replaces the result, so
		// distance falls back to 0 and the error is kept; in the reverse order the preferences win
		// and error_code is 0.
		p = prefs("{'usersPreferences':{'distance':25},'error':{'code':404,'message':'No account'}}");
		assertEquals(0, p.distance);
		assertEquals(404, p.error_code);
		assertEquals("No account", p.error_message);
		p = prefs("{'error':{'code':1},'usersPreferences':{'distance':10}}");
		assertEquals(10, p.distance);
		assertEquals(0, p.error_code);

		// A non-numeric distance makes parsing throw, and GenVars.preferences still holds the
		// previous result, so a failed parse does not replace it.
		try {
			prefs("{'usersPreferences':{'distance':'far'}}");
			fail();
		} catch (RuntimeException | IOException e) {
			assertSame(p, GenVars.preferences);
		}
	}

	@Test
	public void categoriesListParentsBeforeTheirChildrenAndDropTheRest() throws IOException {
		prefs(25, "3", true, "0", "1", null).setCategories("12");
		// The screen first loads its usual 14 rows; the list is then cleared and the injected
		// stream is parsed, arranged and repaired directly.
		PrefNotifCategoriesActivity screen = Robolectric.buildActivity(PrefNotifCategoriesActivity.class).setup().get();
		assertTrue(AppHost.waitFor(() -> screen.adapter.getCount() == 14));
		screen.categories.clear();
		screen.inputStream = in("{'total':8,'items':[{'id':12,'name':'Coffee','parent_id':1,'parent_name':'Food','x':{}},"
				+ "{'id':2,'name':'Shopping','parent_id':0},{'id':1,'name':'Food','parent_id':0},"
				+ "{'id':11,'name':'Tacos','parent_id':1},{'id':31,'name':'Spa','parent_id':3},"
				+ "{'id':111,'name':'Street tacos','parent_id':11},{'id':4,'name':'Fun','parent_id':0},"
				+ "{'id':41,'name':'Movies','parent_id':4}]}");
		ArrayList<Category> loaded = new ArrayList<Category>();
		screen.parseJson(loaded);
		screen.arrangeCategories(loaded);
		screen.repairCategories();
		// Shopping, which has no children, and Spa, whose parent 3 is absent, are both dropped, as
		// is Street tacos, whose parent is itself a child. Coffee is checked because id 12 is the
		// only selected category.
		assertEquals(Arrays.asList("Food", "   Coffee [x]", "   Tacos [ ]", "Fun", "   Movies [ ]"), rows(screen.adapter));
		// Index 1 is Coffee, which keeps the parent name Food from its entry.
		assertEquals("Food", screen.categories.get(1).parent_name);
	}

	@Test
	public void settingsRowsShowTheirCheckboxesAndSummaries() {
		// Values that give singular summaries: distance 1 shows "1 mile", notifications "1" shows
		// "1 coupon", and a null wallet code leaves the lock unchecked, with the define PIN row.
		prefs(1, "1", false, "0", "1", null);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PreferencesFragment fragment = new PreferencesFragment();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertEquals(Arrays.asList("Settings", "Radius 1 mile", "Deal Notifications 1 coupon",
				"Silent Notifications [ ]", "Show Zip Code in Title [x]", "E-Receipts by Email [ ]",
				"Notification Categories", "Wallet", "Lock Wallet with a PIN [ ]", "  Define Wallet PIN", "About",
				"Help", "Privacy Policy", "Terms and Conditions"), rows(fragment.adapter));
		// The fragment is not recreated; it reads the new GenVars.preferences. The plural "5
		// miles", notifications "0" as Disabled, and a set wallet code, which checks the lock and
		// offers "Change Wallet Pin", all follow.
		prefs(5, "0", true, "1", "0", "1234");
		assertEquals(Arrays.asList("Radius 5 miles", "Deal Notifications Disabled", "Silent Notifications [x]",
				"Show Zip Code in Title [ ]", "E-Receipts by Email [x]"), rows(fragment.adapter).subList(1, 6));
		assertEquals(Arrays.asList("Lock Wallet with a PIN [x]", "  Change Wallet Pin"),
				rows(fragment.adapter).subList(8, 10));
	}

	@Test
	public void resultParserKeepsTheLaterMessage() throws IOException {
		// The message "SUCCES" counts as success, and the unknown "x" array is skipped.
		assertTrue(new JSParserEMResult().readJsonStream(in("{'x':[1],'message':'SUCCES'}")).isSucces());
		// An error object after the message replaces it; the numeric code 404 is stored as the
		// string "404".
		EM_Result r = new JSParserEMResult().readJsonStream(in("{'message':'succes','error':{'code':404,'message':'No account'}}"));
		assertEquals("404", r.code);
		assertEquals("No account", r.message);
		// Nulls become "" for both fields, and the later top-level null message replaces the
		// error's "bad".
		r = new JSParserEMResult().readJsonStream(in("{'error':{'code':null,'message':'bad'},'message':null}"));
		assertEquals("", r.code);
		assertEquals("", r.message);
	}
}
