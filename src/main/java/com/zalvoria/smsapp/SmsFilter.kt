package com.zalvoria.smsapp

/**
 * Decide whether an incoming SMS looks like a payment notice,
 * and pull out the amount + transaction id. Matches English and বাংলা wording.
 */
object SmsFilter {

  private val money = Regex("""(?:Tk\.?|BDT|৳)\s?([\d,]+(?:\.\d{1,2})?)""", RegexOption.IGNORE_CASE)
  private val flow  = Regex("""received|cash\s?in|credited|deposit|qr\s?(?:payment|collection)|cash\s?out|পেয়েছেন|জমা""",
                            RegexOption.IGNORE_CASE)
  private val trx   = Regex("""(?:TrxID|TxnID|Txn\s?ID|Trx\s?ID|Transaction\s?ID|TransID)\s*[:\-]?\s*([A-Z0-9]{6,16})""",
                            RegexOption.IGNORE_CASE)

  /** True if body mentions a money amount and an incoming-flow word. */
  fun looksLikePayment(body: String): Boolean = money.containsMatchIn(body) && flow.containsMatchIn(body)

  /** First money amount found, like "100.00". Null if none. */
  fun amount(body: String): String? = money.find(body)?.groupValues?.get(1)

  /** Transaction id, uppercased. Null if none found. */
  fun trxId(body: String): String? = trx.find(body)?.groupValues?.get(1)?.uppercase()

  /**
   * Flexible sender match: empty allow-list = allow all; entry matches if the
   * sender contains it OR it contains the sender (case and spaces ignored).
   */
  fun senderAllowed(sender: String, allow: List<String>): Boolean {
    if (allow.isEmpty()) return true
    val s = sender.trim().uppercase().replace(" ", "")
    return allow.any { a ->
      val k = a.trim().uppercase().replace(" ", "")
      k.isNotEmpty() && (s.contains(k) || k.contains(s))
    }
  }

  /** Case-insensitive contains-any for keyword blacklist. */
  fun hasIgnoreWord(body: String, words: List<String>): Boolean {
    val b = body.lowercase()
    return words.any { w -> w.isNotBlank() && b.contains(w.trim().lowercase()) }
  }
}
