/*
 * A JAX-RS reader interceptor that runs before the entity is read and passes control on through
 * proceed, with the stream decompressed when needed.
 */
package xign.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

// Unwraps gzip-encoded response bodies before they are read.
class GzipReaderInterceptor implements ReaderInterceptor {

    public Object aroundReadFrom(ReaderInterceptorContext context)
            throws IOException, WebApplicationException {

        // Only the first Content-Encoding value is checked, after lower-casing, so GZIP or x-gzip
        // also match.
        if (context.getHeaders().containsKey("Content-Encoding") &&
                context.getHeaders().get("Content-Encoding").get(0).toLowerCase().contains("gzip")) {
            InputStream originalInputStream = context.getInputStream();
            context.setInputStream(new GZIPInputStream(originalInputStream));
            // Dropping the header after wrapping keeps this check from wrapping the same stream a
            // second time.
            context.getHeaders().remove("Content-Encoding");
        }
        return context.proceed();
    }
}
