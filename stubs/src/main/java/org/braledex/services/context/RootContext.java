// Stand-in for the maker's org.braledex.services.context library: the outermost context.
package org.braledex.services.context;

public final class RootContext implements Context {
}
