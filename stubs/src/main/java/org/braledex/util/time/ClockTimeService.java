// Stand-in for the maker's org.braledex.util library: the current time from a Clock.
package org.braledex.util.time;

import java.time.Clock;

public final class ClockTimeService implements TimeService {

    private final Clock clock;

    public ClockTimeService(final Clock clock) {
        this.clock = clock;
    }

    @Override
    public long now() {
        return clock.millis();
    }
}
