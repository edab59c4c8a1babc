/*
 * Calls SmsFilter's checks on literal texts. They cover whether a body reads as an incoming
 * payment, the amount and trx id taken from it, and how senders and ignore words are matched.
 */
package com.zalvoria.smsapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules job 4 rests on: what counts as a payment SMS, and what is taken from it. */
class SmsFilterTest {
    @Test
    fun paymentNeedsAnAmountAndAnIncomingWordInEnglishOrBangla() {
        assertTrue(SmsFilter.looksLikePayment("You have received Tk 1,250.50 from 017. TrxID ab12cd34ef"))
        assertTrue(SmsFilter.looksLikePayment("আপনার অ্যাকাউন্টে ৳500 জমা হয়েছে"))
        // An outgoing word, or a missing amount, fails the check.
        assertFalse(SmsFilter.looksLikePayment("You have sent Tk 500 to 017"))
        assertFalse(SmsFilter.looksLikePayment("Cash In successful"))
    }

    @Test
    fun amountAndTrxIdAreTaken() {
        // The first amount is taken, not the balance after it.
        assertEquals("1,250.50", SmsFilter.amount("Cash In BDT 1,250.50. Balance Tk 9,000"))
        assertEquals("AB12CD34EF", SmsFilter.trxId("Received Tk 5. TxnID: ab12cd34ef"))
        assertEquals("8N7A6B5C", SmsFilter.trxId("Transaction ID 8N7A6B5C"))
        // A digits-only id is rejected, and ids come back upper-cased.
        assertNull(SmsFilter.trxId("TrxID 12345"))
        assertNull(SmsFilter.amount("Received 500"))
    }

    @Test
    fun senderMatchesEitherWayIgnoringCaseAndSpaces() {
        assertTrue(SmsFilter.senderAllowed("anyone", emptyList()))
        // Spaces and case are dropped, and either side may contain the other: dutchbangla is
        // inside this sender, and bkash is inside the next entry.
        assertTrue(SmsFilter.senderAllowed("DUTCHBANGLA BANK", listOf("Dutch Bangla")))
        assertTrue(SmsFilter.senderAllowed("bkash", listOf("bKash-Ltd")))
        // A blank entry matches no sender.
        assertFalse(SmsFilter.senderAllowed("NAGAD", listOf("bKash", " ")))
    }

    @Test
    fun ignoreWordsMatchAnywhereIgnoringCase() {
        assertTrue(SmsFilter.hasIgnoreWord("Your OTP is 1234", listOf(" otp ")))
        // An empty keyword matches nothing.
        assertFalse(SmsFilter.hasIgnoreWord("Received Tk 5", listOf("", "otp")))
    }
}
