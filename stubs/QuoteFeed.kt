// Stand-in for the public quote feed that data/SinaQuoteApi.kt calls: GET <quoteBase>/list=sh600000,sz000001,...
// answered in GBK with lines var hq_str_<code>="name,open,preClose,price,high,low"; prices come from the latest
// trading day's data (open = last auction price, price = the stock's current price).
package stubs

import java.nio.charset.Charset
import java.util.Locale

object QuoteFeed {
    fun answer(list: String): ByteArray {
        val byCode = Days.stocks(Days.lastTradingDay(Days.today())).associateBy { it.code }
        val sb = StringBuilder()
        for (q in list.split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            val s = byCode[q.drop(2)]?.takeIf { q.take(2) == (if (it.code.first() in "569") "sh" else "sz") }
            val f = if (s == null) "" else listOf(s.name, p(s.open), p(s.preClose), p(s.now), p(maxOf(s.open, s.now)), p(minOf(s.open, s.now)))
                .joinToString(",")
            sb.append("var hq_str_").append(q).append("=\"").append(f).append("\";\n")
        }
        return sb.toString().toByteArray(Charset.forName("GBK"))
    }

    private fun p(v: Double) = String.format(Locale.US, "%.3f", v)
}
