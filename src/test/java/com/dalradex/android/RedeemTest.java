/*
 * Drives code redemption and the plan buttons through the screen as a user would, after signing in
 * with an account from AccountTest. The tests chain Host.click, Host.type and Host.settle. Each
 * assertTrue around a click or a type fails as soon as the named control is not visible and
 * enabled in the front window. Finally, the static helpers behind the buttons and the confirmation
 * request are called directly with good and bad input.
 */
package com.dalradex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {
    /**
     * Opens the redeem dialog, types the code and asks for a preview. The settle at the end waits
     * for the preview request, so callers can read its result straight from the screen.
     */
    static void review(MainActivity activity, String code) throws Exception {
        assertTrue(Host.click(activity, "Redeem a code"));
        assertTrue(Host.type(activity, "Enter your code", code));
        assertTrue(Host.click(activity, "Review code"));
        Host.settle();
    }

    @Test public void aDataCodeAddsToRemainingOnce() throws Exception {
        MainActivity activity = AccountTest.signIn("cy@example.com", "north-star-9");
        review(activity, "DATA-10G");
        assertTrue(Host.screen(activity), Host.screen(activity).contains("10.0 GB\nAdds data this cycle; does not extend validity."));
        assertTrue(Host.click(activity, "Confirm redemption"));
        Host.settle();
        assertTrue(Host.click(activity, "Close"));
        assertTrue(Host.screen(activity), Host.screen(activity).contains("Remaining · 109.0 GB"));
        // Redeeming the same code again is refused already at the preview step, before any confirm
        // button is offered.
        review(activity, "DATA-10G");
        assertTrue(Host.screen(activity).contains("This code was already redeemed."));
    }

    @Test public void aPlanCodeReplacesThePlanOnlyWithConsent() throws Exception {
        MainActivity activity = AccountTest.signIn("di@example.com", "open-sea-5");
        review(activity, "VOYAGER-2026");
        assertTrue(Host.screen(activity).contains("Voyager\nData allowance: Unlimited\n12 months from activation"));
        // Confirm redemption stays unusable until the replace checkbox is ticked, because
        // Host.click returns false for a missing or disabled control.
        assertFalse(Host.click(activity, "Confirm redemption"));
        assertTrue(Host.click(activity, "Replace my current plan; unused data does not carry over."));
        assertTrue(Host.click(activity, "Confirm redemption"));
        Host.settle();
        assertTrue(Host.click(activity, "Close"));
        assertTrue(Host.screen(activity), Host.screen(activity).contains("Your plan · Voyager\nUsed this cycle · 0 B\nRemaining · Unlimited"));
    }

    @Test public void anEmptyOrUnknownCodeIsRefused() throws Exception {
        MainActivity activity = AccountTest.signIn("bo@example.com", "quiet-tide-77");
        assertTrue(Host.click(activity, "Choose a plan"));
        // getNextStartedActivity removes the intent it returns, so each opened page is checked
        // exactly once.
        assertEquals("https://brightdock.example/account.html#/app/plans", shadowOf(activity).getNextStartedActivity().getDataString());
        // An empty code must be stopped in the app itself: the field shows its error and app.busy
        // stays false.
        review(activity, "");
        assertEquals("Enter a code", ((android.widget.EditText) Host.front(activity).findFocus()).getError().toString());
        assertFalse(activity.app.busy);
        // The dialog is still open after the local refusal, so the same field takes the next code.
        assertTrue(Host.type(activity, "Enter your code", "EXPIRED-2020"));
        assertTrue(Host.click(activity, "Review code"));
        Host.settle();
        assertTrue(Host.screen(activity).contains("Code is invalid, used or disabled."));
    }

    @Test public void thePlanButtonsOpenTheirPages() throws Exception {
        MainActivity activity = AccountTest.signIn("ann@example.com", "harbor-light-42");
        assertTrue(Host.click(activity, "Manage plan"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://brightdock.example/account.html#/app/plans?plan=basic&term=one_month", opened.getDataString());
        // An unknown term and a wrongly cased plan name are both rejected rather than put into a
        // link.
        assertThrows(IllegalArgumentException.class, () -> AccountActions.purchaseUrl("basic", "weekly"));
        assertThrows(IllegalArgumentException.class, () -> AccountActions.purchaseUrl("Basic", "annual"));
        JSONObject preview = new JSONObject("{\"reward\":{\"kind\":\"plan\"},\"current_entitlement\":{\"id\":\"e1\"},\"traffic_cycle\":7}");
        // A plan reward over an existing entitlement with consent false must throw, because
        // replacing needs replace_current true.
        assertThrows(IllegalArgumentException.class, () -> AccountActions.confirmation("C", preview, false));
        // The whole string is compared, so it depends on the order in which confirmation adds the
        // keys, which Android's JSONObject keeps.
        assertEquals("{\"code\":\"C\",\"expected_entitlement_id\":\"e1\",\"expected_traffic_cycle\":7,\"replace_current\":true}",
                AccountActions.confirmation("C", preview, true).toString());
    }
}
