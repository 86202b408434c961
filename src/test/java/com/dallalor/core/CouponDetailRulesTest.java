/*
 * Tests of the rules behind the coupon detail screen: the JSON parsers that fill
 * CouponsSearch_Result and Punch_Result, the redeem request body, the checks on the merchant email
 * form, and hiding redeem for cart coupons. Each parser case shows what a null, missing or wrongly
 * typed value turns into. JSON is written with single quotes, and json converts it before it is
 * read. Tests that build an activity first set the static state the screen reads:
 * CouponDetailActivity.coupon, EmailToMerchantActivity.merchant_email and GenVars.
 */
package com.dallalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.dallalor.obj.CouponsSearch_Result;
import com.dallalor.obj.Preference_Result;
import com.dallalor.obj.Punch_Result;
import com.dallalor.obj.Redeem_Params;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import ro.evtedor.RTUI.R;

@RunWith(RobolectricTestRunner.class)
public class CouponDetailRulesTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Turns every single quote into a double quote so JSON can be written inside Java strings; the
	 * Java text \\' becomes \" and so stays an escaped quote inside a JSON string, as in the
	 * nested reviews.
	 */
	private static InputStream json(String s) {
		return new ByteArrayInputStream(s.replace('\'', '"').getBytes());
	}

	@Test
	public void singleCouponParserMapsNullsOrderAndReviewsInAString() throws Exception {
		// Covers the main mapping rules in one input. Null strings become empty strings and null
		// numbers become 0 or -1. The string width "12.5" reads as 0 while the numeric height
		// reads as 300, and the unknown extra array is skipped.
		CouponsSearch_Result c = new JSParseSingleCoupon().readJsonStream(json("{'merchant_punchcard_url':'http://h/p/',"
				+ "'coupon':{'id':7,'name':'Shop','merchant_id':'9','website':null,'alias':null,'cycle':null,"
				+ "'phone':null,'business_email':null,'rating':null,'width':'12.5','height':300,'extra':[1]},"
				+ "'punchcards':[{'id':1,'punch_name':'A'},{'id':null,'account_id':null,'punch_name':null,'punch_limit':null}],"
				+ "'place':{'opening_hours':['Mon','Tue'],'reviews':'[{\\'author_name\\':null,\\'text\\':\\'Good\\',\\'rating\\':4,\\'time\\':86400}]'},"
				+ "'merchant_image':null,'coupon_image_url':'http://h/i/'}"));
		assertEquals("Shop", c.name);
		assertEquals("9", c.merchant_id);
		assertNull(c.website);
		// The concatenation equals "" only if all five null fields became empty strings, while
		// website above stays null.
		assertEquals("", c.alias + c.cycle + c.phone + c.business_email + c.merchant_image);
		assertEquals(0, c.rating, 0);
		assertEquals(0, c.width, 0);
		assertEquals(300, c.height, 0);
		// Both punchcards are read and the last one wins, so its null id and punch_limit become
		// -1.
		assertEquals(-1, c.punchcard.id);
		assertEquals(-1, c.punchcard.punch_limit);
		assertEquals("", c.punchcard.account_id + c.punchcard.punch_name);
		// The top-level merchant_punchcard_url is copied into the punchcard.
		assertEquals("http://h/p/", c.punchcard.merchant_punchcard_url);
		assertEquals("http://h/i/", c.coupon_image_url);
		assertEquals(List.of("Mon", "Tue"), c.place.opening_hours);
		// reviews arrives as a string that holds a JSON array and is parsed into a list; the null
		// author becomes "" and time keeps 86400.
		assertEquals(1, c.place.reviews.size());
		assertEquals("", c.place.reviews.get(0).author_name);
		assertEquals("Good", c.place.reviews.get(0).text);
		assertEquals(86400, c.place.reviews.get(0).time);

		// A null punchcards leaves no punchcard, an absent title stays null, and a null place
		// still yields a place object whose reviews are null.
		c = new JSParseSingleCoupon().readJsonStream(json("{'punchcards':null,'merchant_punchcard_url':null,'coupon':{'id':8},'place':null}"));
		assertEquals(8, c.id);
		assertNull(c.title);
		assertNull(c.punchcard);
		assertNull(c.place.reviews);
	}

	@Test
	public void updatesParserTouchesOnlyTheUpdates() throws Exception {
		// Values set beforehand show which fields the updates parser overwrites and which it
		// keeps.
		CouponsSearch_Result c = new CouponsSearch_Result();
		c.name = "Keep";
		c.rating = 3;
		new JSParseSingleCouponOnlyUpdates().readJsonStream(json("{'coupon':{'rating':'n/a','name':'Other'},"
				+ "'punchcards':[{'id':5,'punch_usage':null,'punch_limit':8}],'merchant_punchcard_url':'http://h/p/',"
				+ "'merchant_image':null,'place':{'opening_hours':null,'reviews':''}}"), c);
		// The name in the JSON is ignored while the rating is applied, and the non-numeric "n/a"
		// becomes 0.
		assertEquals("Keep", c.name);
		assertEquals(0, c.rating, 0);
		assertEquals(5, c.punchcard.id);
		// A null punch_usage gives -1 here, whereas the punch result parser below turns it into 0.
		assertEquals(-1, c.punchcard.punch_usage);
		assertEquals("http://h/p/", c.punchcard.merchant_punchcard_url);
		assertEquals("", c.merchant_image);
		assertNull(c.place.opening_hours);
		// An empty reviews string gives an empty list, while a null opening_hours stays null.
		assertTrue(c.place.reviews.isEmpty());

		// A null punchcards keeps the existing punchcard, but a null url blanks its url; the
		// rating string "4.5" parses to 4.5.
		new JSParseSingleCouponOnlyUpdates().readJsonStream(json("{'punchcards':null,'merchant_punchcard_url':null,'coupon':{'rating':'4.5'},"
				+ "'place':{'reviews':'[{\\'author_name\\':\\'Al\\',\\'rating\\':null}]'}}"), c);
		assertEquals(4.5, c.rating, 0);
		assertEquals("", c.punchcard.merchant_punchcard_url);
		assertEquals("Al", c.place.reviews.get(0).author_name);
		// A null review rating becomes 0.
		assertEquals(0, c.place.reviews.get(0).rating, 0);
	}

	@Test
	public void punchResultParserReadsMessageNullsAndError() throws Exception {
		Punch_Result p = new JSParserPunchResult().readJsonStream(json("{'message':'Punched!','punch_usage':4,'punch_limit':10}"));
		assertEquals("Punched!", p.message);
		assertEquals(4, p.punch_usage);
		assertEquals(10, p.punch_limit);
		p = new JSParserPunchResult().readJsonStream(
				json("{'message':null,'punch_usage':null,'error':{'code':403,'message':'Wrong punch code'}}"));
		// A null message becomes "" and a null punch_usage becomes 0; the nested numeric error
		// code is read as the string "403".
		assertEquals("", p.message);
		assertEquals(0, p.punch_usage);
		assertEquals("403", p.error_code);
		assertEquals("Wrong punch code", p.error_message);
	}

	@Test
	public void redeemBodyNeedsEmailAndAddsNameAndReceiptOnlyWhenSet() {
		Context ctx = RuntimeEnvironment.getApplication();
		CouponsSearch_Result c = new CouponsSearch_Result();
		c.lat = 1.5;
		c.lng = -2.25;
		GenVars.preferences = new Preference_Result();
		// With no email stored, getURLShort builds no body at all.
		assertNull(new Redeem_Params(c, ctx).getURLShort());

		GenVars.User.set_email(ctx, "a@b.co");
		GenVars.User.set_name(ctx, "");
		// The expected body holds the email, the coordinates as [lat]:[lng] and the device id; an
		// empty name adds no username.
		String body = "email=a@b.co&coordinates=[1.5]:[-2.25]&phone_id=" + GenVars.getDeviceId(ctx);
		assertEquals(body, new Redeem_Params(c, ctx).getURLShort());
		GenVars.User.set_name(ctx, "Al");
		GenVars.preferences.ereceipt = true;
		// A non-empty name inserts username between email and coordinates, and ereceipt appends
		// receipt=1.
		assertEquals(body.replace("&coord", "&username=Al&coord") + "&receipt=1", new Redeem_Params(c, ctx).getURLShort());
	}

	@Test
	public void emailFormRefusesMissingMerchantEmptySubjectAndShortMessage() {
		// The form checks the merchant email, then the subject, then the message length, so each
		// send below stops at the next check.
		EmailToMerchantActivity.merchant_email = "";
		EmailToMerchantActivity e = Robolectric.buildActivity(EmailToMerchantActivity.class).setup().get();
		((EditText) e.findViewById(R.id.edit_body)).setText("Do you cater event?");
		// The body set above, "Do you cater event?", has 19 characters, one short of the 20
		// required, so the third send still fails.
		shadowOf(e).clickMenuItem(R.id.action_send);
		assertEquals("The merchant email cannot be empty !", ShadowToast.getTextOfLatestToast());
		EmailToMerchantActivity.merchant_email = "shop@example.com";
		shadowOf(e).clickMenuItem(R.id.action_send);
		assertEquals("The subject cannot be empty !", ShadowToast.getTextOfLatestToast());
		((EditText) e.findViewById(R.id.edit_subj)).setText("Catering");
		shadowOf(e).clickMenuItem(R.id.action_send);
		assertEquals("The message must be at least  20 characters !", ShadowToast.getTextOfLatestToast());
		// Lets pending work finish, so the empty outbox shows that no email was sent.
		AppHost.settle();
		assertTrue(AppHost.server.outbox().isEmpty());
		assertFalse(e.isFinishing());
	}

	@Test
	public void cartCycleInAnyCaseHidesRedeem() throws Exception {
		// A coupon with only an id, a name, the cycle "Cart" and an image size is put on the
		// static field before the screen is built.
		CouponDetailActivity.coupon = new JSParseSingleCoupon().readJsonStream(
				json("{'coupon':{'id':10,'name':'E','cycle':'Cart','width':600,'height':300}}"));
		CouponDetailActivity d = Robolectric.buildActivity(CouponDetailActivity.class).setup().get();
		assertEquals(View.GONE, d.findViewById(R.id.layout_redeem).getVisibility());
	}
}
