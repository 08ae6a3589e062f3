/*
 * Runs an endpoint request, sending its result to the given callback or, when that is null, to the
 * endpoint's default.
 */
package p.haeg.ads

@Throws(Exception::class)
fun <T> sendEndPoint(
    endPoint: EndPoint<T>,
    callback: EndPointCallback<T>? = null
) {
    val resolvedCallback: EndPointCallback<T>? = callback ?: endPoint.getDefaultCallback()
    endPoint.setCallback { result, url, body ->
        resolvedCallback?.onResult(result, url, body)
    }
    EndPointExecutor.getInstance().execute(endPoint)
}
