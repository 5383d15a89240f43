// Stand-in for the maker's org.braledex.util library: the current time.
package org.braledex.util.time;

public interface TimeService {

    long now();
}
