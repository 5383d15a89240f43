// Stand-in for the maker's org.braledex.services.context library: the context of a request.
package org.braledex.services.context;

public interface Context {
}
