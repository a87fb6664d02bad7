/*
 * Downloads one URL into memory with OkHttp on a background coroutine, retries failed attempts,
 * then reports the result to a listener on the main thread. startDownload runs a loop of attempts
 * on the IO dispatcher. Each attempt sends a network-only request, decodes a gzip body if there is
 * one, and reads it fully into body. The outcome of each attempt is copied into shared fields that
 * the onComplete callback reads once the loop ends, so getBody and getBodyText hold the last
 * attempt's bytes by then.
 */
package kr.co.sysavan.sspatcher

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class LiteFileDownloadManager {
	companion object {
		/**
		 * One shared client with 10-second timeouts, used whenever the instance timeouts still
		 * equal those defaults.
		 */
		private val client: OkHttpClient = HttpClientHolder.instance.newHttpClient(10* 1000L, 10* 1000L)
	}

	private var url: String = ""
	private var acceptGzip = false
	private var listener: DownloadListener? = null
	private val stats = DownloadStats()
	/**
	 * Counts extra attempts after the first: with 1, at most two requests are sent; with 0, only
	 * one.
	 */
	private var maxRetries = 1
	private var connectTimeout = 10* 1000
	private var readTimeout = 10* 1000

	private var retryCount = 0
	private var success = false
	private var completed = false
	private var statusCode = -1
	private var body = byteArrayOf()

	constructor() {}
	constructor(url: String) {
		setUrl(url)
	}

	private fun setUrl(url: String) {
		this.url = url
		// Any instance built with a URL therefore asks for gzip.
		setAcceptGzip(true)
	}

	private fun setAcceptGzip(accept: Boolean) {
		acceptGzip = accept
	}

	fun setMaxRetries(maxRetries: Int) {
		this.maxRetries = maxRetries
	}

	fun setListener(listener: DownloadListener) {
		this.listener = listener
	}

	fun getBody(): ByteArray {
		return body
	}

	@Throws(IOException::class)
	fun readBytes(inputStream: InputStream):ByteArray {
		var byteArrayOutputStream = ByteArrayOutputStream()

		var nRead: Int
		var data = ByteArray(1024 * 4)

		// Copies the stream in 4 KB chunks until end of stream, with no limit on total size.
		while ((inputStream.read(data, 0, data.size).also { nRead = it }) != -1) {
			byteArrayOutputStream.write(data, 0, nRead)
		}

		val bytes = byteArrayOutputStream.toByteArray()

		return bytes
	}

	fun getBodyText(): String {
		return body.toString(Charsets.UTF_8)
	}

	fun startDownload() {
		CoroutineScope(Dispatchers.Default).launch {
			withContext(Dispatchers.IO) {
				do {
					var input: InputStream? = null
					var response: Response? = null
					var responseBody: ResponseBody? = null
					var doSuccess = false
					var doStatusCode = -1
					var doCompleted = false
					try {
						val reqStartTime = System.currentTimeMillis()

						val httpClient = if (connectTimeout == 10 * 1000 && readTimeout == 10 * 1000) {
							client
						} else {
							HttpClientHolder.instance.newHttpClient(connectTimeout.toLong(), readTimeout.toLong())
						}

						// FORCE_NETWORK skips any cached response, so each attempt reaches the
						// server.
						val req = Request.Builder()
							.url(url)
							.cacheControl(CacheControl.FORCE_NETWORK)

						if (acceptGzip) {
							req.header("Accept-Encoding", "gzip")
						}

						response = httpClient.newCall(req.build()).execute()
						doStatusCode = response.code
						stats.requestTime = System.currentTimeMillis() - reqStartTime

						if (response.isSuccessful) {
							val readStartTime = System.currentTimeMillis()

							responseBody = response.body
							if (responseBody != null) {
								input = responseBody.byteStream()
								if (input != null) {
									var decodeStream: InputStream = input

									val contentEncoding = response.header("Content-Encoding")
									// The body is decoded only when the server declares gzip; if
									// the gzip header is invalid, the error is logged and reading
									// goes on from input.
									if (contentEncoding != null && contentEncoding.equals("gzip", ignoreCase = true)) {
										try {
											decodeStream = GZIPInputStream(input)
										} catch (ignore: Exception) {
											Logger.log("sspatcher", "", ignore)
										}
									}

									body = readBytes(decodeStream)

									doSuccess = true
									stats.readTime = System.currentTimeMillis() - readStartTime
								}
							}
						}
					} catch (e: SocketTimeoutException) {
						// 항상 실패 -> 다시 시도(retry)
						doCompleted = true
					} catch (e: Exception) {
						Logger.log("sspatcher", "", e)
					} finally {
						// Each close is guarded on its own, so one failure still lets the others
						// run.
						try {	if (input != null) input.close()	} catch (e: Exception) {	Logger.log("sspatcher", "", e)	}
						try {	responseBody?.close()			} catch (e: Exception) {	Logger.log("sspatcher", "", e)	}
						try {	response?.close()				} catch (e: Exception) {	Logger.log("sspatcher", "", e)	}
					}
					retryCount++

					success = doSuccess
					// completed is true only when this attempt ended in a SocketTimeoutException;
					// success is true only when a 2xx body was read to the end.
					completed = doCompleted
					statusCode = doStatusCode

					if (!success) {
						// Example with maxRetries 1: the first failure makes retryCount 1, so it
						// logs and retries; a second failure makes it 2, so the loop exits.
						if(retryCount <= maxRetries) {
							val log = String.format(Locale.US, "Retry donwload. (%d/%d) url: %s",
								retryCount, maxRetries, this@LiteFileDownloadManager.url)
							Logger.log("sspatcher", log)
						}
						if(retryCount <= maxRetries) {
							continue	// 다시 시도(retry)
						}
					}
					break	// 성공 or 실패(최대 재시도 초과)
				} while( true)
			}

			// Runs after the loop, so the listener sees the fields from the final attempt.
			launch(Dispatchers.Main) {
				listener?.onComplete(statusCode, success, completed)
			}

		}
	}

	interface DownloadListener {
		fun onComplete(statusCode: Int, success: Boolean, completed: Boolean)
	}

	/**
	 * Each attempt overwrites these times: requestTime runs until the response headers arrive, and
	 * readTime covers reading the body.
	 */
	class DownloadStats {
		var requestTime: Long = 0
		var readTime: Long = 0
	}
}
