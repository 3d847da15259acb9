/*
 * Turns degree values into display text: German-locale strings with decimal commas, a degree sign
 * and compass words or letters picked from the sign, plus a plain dot-separated latitude,
 * longitude pair.
 */
package de.ixvivik.deklinationsrechner;

import java.util.Locale;

public final class FormatUtil {
    public static String absDeg(double value) {
        return String.format(Locale.GERMANY, "%.1f°", Math.abs(value));
    }

    public static String signedDeg(double value) {
        // Zero counts as Ost, and -3.24 gives 3,2° West.
        return absDeg(value) + " " + (value < 0 ? "West" : "Ost");
    }

    public static String coordDe(double lat, double lon) {
        return String.format(Locale.GERMANY, "%.5f° %s / %.5f° %s",
                Math.abs(lat), lat < 0 ? "S" : "N",
                Math.abs(lon), lon < 0 ? "W" : "O");
    }

    public static String coordMaps(double lat, double lon) {
        return String.format(Locale.US, "%.5f, %.5f", lat, lon);
    }
}
