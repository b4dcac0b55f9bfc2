/*
 * Rebuilds each request URL without query parameters whose value is empty or absent before passing
 * the request on.
 */
package io.oblatec.internal.network

import okhttp3.Interceptor
import okhttp3.Response

/** Omits query parameters whose values are null or empty. */
class EmptyQueryParamInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val url = request.url
    val builder = url.newBuilder()
    for (name in url.queryParameterNames) {
      val value = url.queryParameter(name)
      // For "?a=&b=1" the parameter a is removed, giving "?b=1".
      if (value.isNullOrEmpty()) {
        builder.removeAllQueryParameters(name)
      }
    }
    return chain.proceed(request.newBuilder().url(builder.build()).build())
  }
}
