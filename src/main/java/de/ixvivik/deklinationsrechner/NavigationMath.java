/*
 * Computes, for a latitude and longitude, the UTM zone and latitude band, the magnetic declination
 * at the current time and the grid convergence, and returns their sum as one correction angle.
 * calculate validates the input, derives zone and band, asks the shared WmmCalculator for
 * declination and gets convergence by projecting two nearby points with projectUtm. Out-of-range
 * input and latitudes without a band end in IllegalArgumentException.
 */
package de.ixvivik.deklinationsrechner;

import java.util.Date;

public final class NavigationMath {
    private static final WmmCalculator WMM = new WmmCalculator();

    public static final class Result {
        public final double lat;
        public final double lon;
        public final int zone;
        public final String letter;
        public final double declination;
        public final double convergence;
        public final double total;

        Result(double lat, double lon, int zone, String letter,
               double declination, double convergence, double total) {
            this.lat = lat;
            this.lon = lon;
            this.zone = zone;
            this.letter = letter;
            this.declination = declination;
            this.convergence = convergence;
            this.total = total;
        }
    }

    public static Result calculate(double lat, double lon) {
        // isFinite rejects NaN and infinities, and the bounds are inclusive, so ±90 and ±180 pass.
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || lat < -90 || lat > 90 || lon < -180 || lon > 180) {
            throw new IllegalArgumentException("Bitte gültige Koordinaten eingeben.");
        }

        int zone = utmZone(lat, lon);
        String letter = utmLetter(lat);
        // An empty letter means the latitude lies south of -80 or north of 84.
        if (letter.isEmpty()) {
            throw new IllegalArgumentException("Für diesen Breitengrad ist UTM nicht mehr die passende Kartenprojektion.");
        }

        double declination = WMM.declination(lat, lon, new Date());
        double convergence = gridConvergence(lat, lon, zone);
        return new Result(lat, lon, zone, letter,
                declination, convergence, declination + convergence);
    }

    static int utmZone(double lat, double lon) {
        // Zones are six degrees wide and counted eastward from -180, so lon 10 gives floor(190 /
        // 6) + 1 = 32.
        int zone = (int) Math.floor((180 + lon) / 6) + 1;
        if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) zone = 32;
        if (lat >= 72 && lat < 84) {
            if (lon >= 0 && lon < 9) zone = 31;
            else if (lon >= 9 && lon < 21) zone = 33;
            else if (lon >= 21 && lon < 33) zone = 35;
            else if (lon >= 33 && lon < 42) zone = 37;
        }
        // Pulls lon = 180, which gives floor(360 / 6) + 1 = 61, back to 60.
        return Math.max(1, Math.min(60, zone));
    }

    static String utmLetter(double lat) {
        if (lat < -80 || lat > 84) return "";
        String letters = "CDEFGHJKLMNPQRSTUVWXX";
        int index = (int) Math.floor((lat + 80) / 8);
        if (index < 0 || index >= letters.length()) return "";
        return String.valueOf(letters.charAt(index));
    }

    /**
     * Steps a tiny distance north along the meridian, stays in the point's own zone and returns
     * the heading of that step in UTM coordinates, positive when the step leans toward larger
     * easting.
     */
    static double gridConvergence(double lat, double lon, int zone) {
        double deltaLat = 0.00001;
        double maxLat = 84;
        // Capped at 84 so the sample stays inside the range calculate accepts.
        double sampleLat = Math.min(maxLat, lat + deltaLat);

        UTM here = projectUtm(lat, lon, zone);
        UTM sample = projectUtm(sampleLat, lon, zone);
        // A sample that crosses the equator lacks the point's southern false northing.
        double crossing = lat < 0 && sampleLat >= 0 ? 10000000 : 0;
        // At lat -0.000005 the sample lands at 0.000005, and without crossing the northing
        // difference would be near -10,000,000, turning the angle to about 180.
        return Math.atan2(sample.e - here.e, sample.n + crossing - here.n) * 180 / Math.PI;
    }

    /**
     * Forward transverse Mercator series: meridian arc m, then easting and northing as powers of
     * the scaled longitude offset diff, in metres with a 500000 false easting.
     */
    private static UTM projectUtm(double lat, double lon, int zone) {
        final double a = 6378137;
        final double e2 = 0.0066943799901413165;
        final double ep2 = 0.006739496742276434;
        final double k0 = 0.9996;
        double latRad = lat * Math.PI / 180;
        double sinLat = Math.sin(latRad);
        double cosLat = Math.cos(latRad);
        double n = a / Math.sqrt(1 - e2 * sinLat * sinLat);
        double t = Math.tan(latRad) * Math.tan(latRad);
        double c = ep2 * cosLat * cosLat;
        double centralMeridian = (zone - 1) * 6 - 180 + 3;
        double diff = (lon * Math.PI / 180 - centralMeridian * Math.PI / 180) * cosLat;
        double m = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * Math.pow(e2, 3) / 256) * latRad
                - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * Math.pow(e2, 3) / 1024) * Math.sin(2 * latRad)
                + (15 * e2 * e2 / 256 + 45 * Math.pow(e2, 3) / 1024) * Math.sin(4 * latRad)
                - (35 * Math.pow(e2, 3) / 3072) * Math.sin(6 * latRad));

        double e = k0 * n * (diff + (1 - t + c) * Math.pow(diff, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(diff, 5) / 120) + 500000;
        double northing = k0 * (m + n * Math.tan(latRad) * (diff * diff / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(diff, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(diff, 6) / 720));
        // Southern points get a 10,000,000 false northing.
        if (lat < 0) northing += 10000000;
        return new UTM(e, northing);
    }

    private static final class UTM {
        final double e;
        final double n;

        UTM(double e, double n) {
            this.e = e;
            this.n = n;
        }
    }
}
