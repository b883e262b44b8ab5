// Stand-in for SatTrak of NASA's MCT satellite plugin (gov.nasa.arc.mct.satellite.utilities), which
// was never published to any registry: it reads one satellite's two-line element set and gives its
// catalogue number and its sub-satellite latitude and longitude (radians; longitude in [-pi, pi))
// at a time, computed with SGP4/SDP4 by predict4java (com.github.davidmoten:predict4java).
package gov.nasa.arc.mct.satellite.utilities;

import com.github.amsacode.predict4java.GroundStationPosition;
import com.github.amsacode.predict4java.SatPos;
import com.github.amsacode.predict4java.Satellite;
import com.github.amsacode.predict4java.SatelliteFactory;
import com.github.amsacode.predict4java.TLE;

import java.util.Date;

public class SatTrak {
    // The ground track does not depend on where it is seen from.
    private static final GroundStationPosition GROUND_STATION = new GroundStationPosition(0, 0, 0);

    private final Satellite mSatellite;
    private final String mSatNumber;

    public SatTrak(String name, String line1, String line2) {
        // predict4java wants a non-empty name line: the catalogue number field stands in for it.
        TLE tle = new TLE(new String[] {name.isEmpty() ? line1.substring(2, 7).trim() : name, line1, line2});
        mSatellite = SatelliteFactory.createSatellite(tle);
        mSatNumber = String.valueOf(tle.getCatnum());
    }

    public String getSatNumber() {
        return mSatNumber;
    }

    public synchronized double getLatitude(long timeMs) {
        return position(timeMs).getLatitude();
    }

    public synchronized double getLongitude(long timeMs) {
        double longitude = position(timeMs).getLongitude();
        return longitude >= Math.PI ? longitude - 2 * Math.PI : longitude;
    }

    private SatPos position(long timeMs) {
        return mSatellite.getPosition(GROUND_STATION, new Date(timeMs));
    }
}
