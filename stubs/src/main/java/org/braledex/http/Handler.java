// Stand-in for the maker's org.braledex.http library: sends a request and gives its response.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

public interface Handler {

    Promise<Response, NeverThrowsException> handle(Context context, Request request);
}
