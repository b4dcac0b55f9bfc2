/*
 * Wraps every OkHttp call so that failures come back as responses instead of exceptions. intercept
 * adds the User-Agent and proceeds. If anything throws, it logs a description and returns a
 * synthetic response with status 901 or 900 and an empty JSON body. The response carries headers
 * naming the root cause's class and message and whether the cause chain involves TLS. sanitize
 * cleans those header values, and chainContains walks cause chains for both the TLS flag and the
 * log text.
 */
package io.oblatec.internal.network

import io.oblatec.internal.countdown.UserAgentProvider
import io.oblatec.internal.countdown.rootCauseSafe
import io.oblatec.internal.logging.AppLog
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * OkHttp interceptor that:
 * - adds the SDK `User-Agent`,
 * - converts any failure of the request into a synthetic response,
 * - logs a short summary of the failure through [AppLog].
 */
internal object NetworkErrorInterceptor : Interceptor {

  // Synthetic HTTP status codes of failed requests: I/O failures and everything else.
  internal const val CODE_TRANSPORT_ERROR = 901
  /**
   * Both codes lie outside the 100–599 range of standard HTTP statuses, so callers can tell them
   * from real server replies.
   */
  internal const val CODE_UNEXPECTED_ERROR = 900

  internal const val HEADER_CAUSE_CLASS = "X-Oblatec-Net-Cause-Class"
  internal const val HEADER_CAUSE_MESSAGE = "X-Oblatec-Net-Cause-Message"
  private const val HEADER_IS_TLS = "X-Oblatec-Net-Is-Tls"
  private const val MAX_HEADER_VALUE_LEN = 512

  /**
   * CR, LF and tab become spaces, then only printable ASCII (0x20–0x7E) is kept and the result is
   * cut to 512 chars. For example, "bad\r\nhost é" becomes "bad  host ". Null or empty input
   * yields "".
   */
  private fun sanitize(value: String?): String {
    if (value.isNullOrEmpty()) return ""
    val noCrlfTab = value.replace(Regex("[\\r\\n\\t]"), " ")
    val filtered = buildString(noCrlfTab.length) {
      for (ch in noCrlfTab) {
        if (ch.code in 0x20..0x7E) append(ch)
      }
    }
    return if (filtered.length <= MAX_HEADER_VALUE_LEN) {
      filtered
    } else {
      filtered.substring(0, MAX_HEADER_VALUE_LEN)
    }
  }

  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {

    return try {
      // Building the request sits inside try, so an exception from getUserAgentString also ends as
      // a synthetic response.
      val request = chain.request().newBuilder().header("User-Agent", UserAgentProvider.getUserAgentString()).build()
      chain.proceed(request)
    } catch (expected: Exception) {
      // The log and the synthetic response use the original chain.request(), which lacks the added
      // User-Agent.
      AppLog.w(expected, describeFailure(chain.request().url.toString(), expected))
      val root = rootCauseSafe(expected)
      val isTls = expected.chainContains {
        it is SSLException || it is CertificateException || it is CertPathValidatorException
      }
      // All three named types are IOException subclasses, so any IOException, including an
      // SSLException, gets 901, and anything else, such as an IllegalStateException, gets 900.
      // Only the top exception is tested, not its causes.
      val isTransport =
        expected is SocketException ||
          expected is SocketTimeoutException ||
          expected is UnknownHostException ||
          expected is IOException

      return Response.Builder()
        .request(chain.request())
        .protocol(Protocol.HTTP_1_1)
        .code(if (isTransport) CODE_TRANSPORT_ERROR else CODE_UNEXPECTED_ERROR)
        .header(HEADER_CAUSE_CLASS, sanitize(root::class.java.simpleName))
        .header(HEADER_CAUSE_MESSAGE, sanitize(root.message))
        .header(HEADER_IS_TLS, isTls.toString())
        .message("")
        .body(ResponseBody.create(null, "{}"))
        .build()
    }
  }

  /**
   * The seen set ends the walk if a cause chain loops back to a throwable already visited.
   */
  private fun Throwable.chainContains(predicate: (Throwable) -> Boolean): Boolean {
    val seen = HashSet<Throwable>()
    var current: Throwable? = this
    while (current != null && seen.add(current)) {
      if (predicate(current)) return true
      current = current.cause
    }
    return false
  }


  private fun describeFailure(url: String, expected: Throwable): String {
    val root = rootCauseSafe(expected)
    // Order matters: TLS is searched through the whole cause chain first, so a wrapped
    // SSLException is still reported as TLS. The other branches test only the top exception, each
    // before the IOException catch-all.
    val kind = when {
      expected.chainContains {
        it is SSLException || it is CertificateException || it is CertPathValidatorException
      } ->
        "TLS/certificate problem (check device clock, network MITM, or server certificate)"
      expected is UnknownHostException -> "DNS lookup failed (no network or host unreachable)"
      expected is SocketTimeoutException -> "Network timeout"
      expected is SocketException -> "Network socket error"
      expected is IOException -> "Network I/O error"
      else -> "Unexpected network error"
    }
    // A root cause without a message appears as "null" in this text.
    return "$kind while requesting $url: ${root::class.java.simpleName}: ${root.message}"
  }
}
