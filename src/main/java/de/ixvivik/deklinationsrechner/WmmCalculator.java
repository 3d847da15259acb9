/*
 * Evaluates a degree-12 spherical-harmonic magnetic field model at a latitude, longitude and date
 * and returns the declination in degrees. The first declination call runs init, which unpacks the
 * coefficient stream through readFloat, stores it in the c and cd tables and scales both by
 * normalisation factors, and the ready flag stops later calls from repeating this. Each call then
 * shifts the coefficients linearly from EPOCH, evaluates Legendre functions in geocentric
 * latitude, sums the field components and takes the angle of the horizontal field.
 */
package de.ixvivik.deklinationsrechner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Compact World Magnetic Model evaluator (epoch 2025).
 * Coefficients are stored as variable-length encoded ints and decoded on first use.
 */
final class WmmCalculator {
    /**
     * This is the reference year of the coefficients, and declination measures elapsed time from
     * it in fractional years.
     */
    private static final double EPOCH = 2025.0;
    private static final double RAD = 57.29577951308232;
    private static final double DEG = 0.017453292519943295;
    /**
     * Reference radius in km for the pl = RE / radius ratio; A and B below are ellipsoid semi-axes
     * in the same unit.
     */
    private static final double RE = 6371.2;
    private static final double A = 6378.137;
    private static final double B = 6356.7523142;
    private static final double A2 = A * A;
    private static final double B2 = B * B;
    private static final double C2 = A2 - B2;
    private static final double A4 = A2 * A2;
    private static final double B4 = B2 * B2;
    private static final double C4 = A4 - B4;
    /**
     * One record per (n, m) with n from 1 to 12 and m from 0 to n: 2 + 3 + ... + 13 = 90, each
     * read as four values.
     */
    private static final int COUNT = 90;

    private static final int[] ENCODED = new int[]{
            206, 234, 35, 0, 184, 1, 0, 220, 220, 1, 142, 198, 5, 161, 1, 215, 3, 222, 143, 3, 0,
            244, 1, 0, 135, 205, 3, 232, 233, 3, 116, 213, 4, 173, 129, 2, 215, 127, 208, 1, 249, 1,
            170, 212, 1, 0, 77, 0, 233, 247, 2, 246, 8, 106, 40, 150, 194, 1, 135, 37, 4, 67, 184, 70, 247, 85,
            220, 2, 105, 182, 139, 1, 0, 80, 0, 187, 124, 162, 43, 88, 75, 173, 8, 251, 20, 124, 41,
            251, 43, 136, 33, 56, 16, 185, 1, 236, 58, 198, 1, 108, 220, 36, 0, 6, 0, 169, 57, 134, 7,
            14, 69, 144, 29, 154, 34, 0, 22, 235, 21, 205, 19, 6, 4, 204, 22, 174, 6, 22, 17, 145, 3,
            165, 16, 9, 19, 132, 10, 0, 66, 0, 190, 9, 248, 2, 68, 3, 129, 12, 168, 2, 9, 80, 197,
            18, 168, 7, 12, 68, 217, 6, 214, 9, 73, 9, 149, 2, 173, 1, 3, 7, 223, 9, 151, 11, 9,
            9, 155, 12, 0, 0, 0, 194, 12, 233, 7, 65, 6, 216, 1, 208, 2, 65, 5, 145, 9, 74, 5,
            72, 158, 2, 170, 3, 65, 0, 25, 202, 1, 72, 74, 239, 1, 251, 3, 72, 6, 142, 2, 87, 8,
            66, 168, 3, 0, 65, 0, 172, 1, 135, 1, 2, 66, 239, 2, 254, 1, 0, 5, 20, 178, 1, 5,
            68, 217, 3, 225, 1, 65, 4, 169, 2, 191, 1, 3, 69, 150, 2, 7, 2, 70, 232, 2, 116, 0,
            3, 9, 39, 2, 2, 46, 0, 0, 0, 142, 1, 248, 3, 65, 67, 30, 186, 1, 1, 3, 66, 147, 1,
            3, 67, 89, 97, 67, 3, 195, 2, 116, 0, 2, 24, 136, 1, 3, 65, 150, 1, 70, 65, 66, 215,
            1, 8, 1, 4, 193, 2, 164, 1, 65, 1, 77, 0, 1, 0, 192, 1, 33, 0, 0, 2, 0, 1,
            0, 20, 24, 1, 66, 74, 53, 0, 1, 70, 219, 1, 67, 65, 73, 4, 0, 1, 15, 106, 65, 0,
            9, 102, 65, 65, 91, 9, 0, 2, 103, 219, 1, 0, 0, 29, 0, 0, 0, 79, 0, 0, 0, 89, 29,
            0, 1, 24, 70, 0, 0, 70, 2, 0, 1, 65, 5, 65, 0, 70, 67, 0, 0, 65, 76, 0, 1, 11, 81,
            65, 0, 74, 93, 65, 0, 66, 82, 65, 0, 26, 87, 65, 0, 84, 0, 0, 0, 66, 77, 0, 0, 3, 7,
            0, 0, 12, 10, 0, 65, 77, 78, 0, 1, 6, 0, 0, 0, 6, 6, 1, 0, 5, 65, 0, 0, 65, 8,
            0, 0, 68, 1, 0, 0, 66, 74, 65, 0, 77, 1, 0, 0, 71, 2, 65, 65
    };

    /**
     * c holds base coefficients and cd their yearly change, each packed in one square: the g term
     * of (n, m) sits at [m][n] and the h term at [n][m - 1], so the two halves never overlap.
     */
    private final double[][] c = arr2();
    private final double[][] cd = arr2();
    private final double[][] k = arr2();
    /**
     * Flat 13 by 13 table indexed m * 13 + n. init stores normalisation factors here, and
     * declination overwrites them with Legendre values while leaving snorm[0] at 1.
     */
    private final double[] snorm = new double[169];
    private final double[] fn = new double[13];
    private final double[] fm = new double[13];
    private boolean ready = false;

    private static double[][] arr2() { return new double[13][13]; }

    private static final class State { int i = 0; }

    /**
     * Reads one value: the first byte carries the sign (0x40) and 6 value bits,
     * each following byte adds 7 bits; 0x80 marks that another byte follows.
     * The result is stored in tenths.
     */
    private double readFloat(State s) {
        double v = 0;
        int shift = 0;
        int b;
        boolean sign = false;
        do {
            b = ENCODED[s.i++];
            if (shift == 0) sign = (b & 0x40) != 0;
            v += (shift == 0 ? (b & 0x3f) : ((b & 0x7f) << shift));
            // Shift runs 0, 6, 13, 20, so each later byte's 7 bits sit directly above those
            // already read.
            shift = shift == 0 ? 6 : shift + 7;
        } while ((b & 0x80) != 0);
        v /= 10.0;
        return sign ? -v : v;
    }

    private void init() {
        if (ready) return;
        // All 90 records are read first in stream order, and i below then walks them once per (n,
        // m) pair.
        double[][] temp = new double[COUNT][4];
        State s = new State();
        for (int i = 0; i < COUNT; i++) {
            temp[i][0] = readFloat(s);
            temp[i][1] = readFloat(s);
            temp[i][2] = readFloat(s);
            temp[i][3] = readFloat(s);
        }
        int i = 0;
        c[0][0] = 0;
        cd[0][0] = 0;
        for (int n = 1; n <= 12; n++) {
            for (int m = 0; m <= n; m++) {
                double gnm = temp[i][0], hnm = temp[i][1], dgnm = temp[i][2], dhnm = temp[i][3];
                i++;
                c[m][n] = gnm;
                cd[m][n] = dgnm;
                if (m != 0) {
                    c[n][m - 1] = hnm;
                    cd[n][m - 1] = dhnm;
                }
            }
        }
        snorm[0] = 1;
        for (int n = 1; n <= 12; n++) {
            // The m = 0 factor follows snorm[n] = snorm[n - 1] * (2n - 1) / n, giving 1 for n = 1
            // and 1.5 for n = 2.
            snorm[n] = snorm[n - 1] * (2.0 * n - 1) / n;
            int j = 2;
            for (int m = 0; m <= n; m++) {
                k[m][n] = ((n - 1.0) * (n - 1.0) - m * m) / ((2.0 * n - 3.0) * (2.0 * n - 1.0));
                if (m > 0) {
                    // Each higher order multiplies by sqrt((n - m + 1) * j / (n + m)), where j is
                    // 2 only at m = 1; for n = m = 1 that is sqrt(1 * 2 / 2) = 1.
                    snorm[m * 13 + n] = snorm[(m - 1) * 13 + n] * Math.sqrt((n - m + 1.0) * j / (n + m));
                    // The normalisation is folded into the stored coefficients here, so
                    // declination multiplies by Legendre values alone.
                    c[n][m - 1] *= snorm[m * 13 + n];
                    cd[n][m - 1] *= snorm[m * 13 + n];
                    j = 1;
                }
                c[m][n] *= snorm[m * 13 + n];
                cd[m][n] *= snorm[m * 13 + n];
            }
            fn[n] = n + 1.0;
            fm[n] = n;
        }
        k[1][1] = 0.0;
        ready = true;
    }

    /**
     * Returns the year plus the elapsed fraction of that UTC year and divides by the true year
     * length, so leap years count correctly; halfway through a year gives about y + 0.5.
     */
    private double decimalYear(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        int y = cal.get(Calendar.YEAR);
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() also zeroes milliseconds, which set(...) leaves untouched, so both bounds fall
        // exactly on midnight.
        start.clear();
        start.set(y, 0, 1, 0, 0, 0);
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.clear();
        end.set(y + 1, 0, 1, 0, 0, 0);
        return y + (date.getTime() - start.getTimeInMillis()) / (double) (end.getTimeInMillis() - start.getTimeInMillis());
    }

    double declination(double lat, double lon, Date when) {
        init();
        double[][] cc = arr2();
        double[] sm = new double[13], cm = new double[13];
        double[][] dp = arr2();
        double[] z = new double[13];
        z[0] = 1.0;
        // A null date means now. The result is years since EPOCH and is negative for earlier
        // dates.
        double time = (when == null ? decimalYear(new Date()) : decimalYear(when)) - EPOCH;
        double south = 0, poleEast = 0;
        double lclat = DEG * lat;
        double lclon = DEG * lon;
        double slon = Math.sin(lclon), slat = Math.sin(lclat);
        double clon = Math.cos(lclon), clat = Math.cos(lclat);
        double sl2 = slat * slat;
        double cl2 = clat * clat;
        // Converts geodetic latitude to geocentric values: cp and sp are the sine and cosine of
        // geocentric latitude, and pl is RE over the radius.
        double ca = Math.sqrt(A2 - sl2 * C2);
        double cp = slat / Math.sqrt(cl2 * (A2 / B2) * (A2 / B2) + sl2);
        // Clamped at 0 so rounding that pushes cp * cp just past 1 cannot produce NaN.
        double sp = Math.sqrt(Math.max(0.0, 1.0 - cp * cp));
        double radius = Math.sqrt((A4 - sl2 * C4) / (ca * ca));
        double cs = Math.sqrt(cl2 * A2 + sl2 * B2);
        // cosLatDiff and sinLatDiff hold the angle between geodetic and geocentric latitude. They
        // are used at the end to rotate the sums back to geodetic axes.
        double cosLatDiff = cs / radius;
        double sinLatDiff = clat * C2 * slat / (cs * radius);
        double pl = RE / radius;
        // pb starts at pl squared and gains one pl per degree, so at degree n it equals pl^(n +
        // 2).
        double pb = pl * pl;

        sm[0] = 0;
        cm[0] = 1;
        sm[1] = slon;
        cm[1] = clon;
        for (int m = 2; m <= 12; m++) {
            sm[m] = sm[1] * cm[m - 1] + cm[1] * sm[m - 1];
            cm[m] = cm[1] * cm[m - 1] - sm[1] * sm[m - 1];
        }
        double scaledEast = 0, radial = 0;
        for (int n = 1; n <= 12; n++) {
            pb *= pl;
            for (int m = 0; m <= n; m++) {
                if (n == m) {
                    // Each diagonal term comes from the previous diagonal times sp, and dp holds
                    // the latitude derivative of each value in snorm.
                    snorm[m * 13 + n] = snorm[(n - 1) + (m - 1) * 13] * sp;
                    dp[m][n] = dp[m - 1][n - 1] * sp + snorm[(n - 1) + (m - 1) * 13] * cp;
                } else if (n == 1 && m == 0) {
                    snorm[m * 13 + n] = snorm[m * 13 + (n - 1)] * cp;
                    dp[m][n] = dp[m][n - 1] * cp - snorm[m * 13 + (n - 1)] * sp;
                } else if (n > 1 && n != m) {
                    // For m = n - 1 the n - 2 term lies above the diagonal, so it is zeroed before
                    // the recurrence on the next line reads it.
                    if (m > n - 2) {
                        snorm[(n - 2) + m * 13] = 0;
                        dp[m][n - 2] = 0;
                    }
                    snorm[m * 13 + n] = cp * snorm[m * 13 + (n - 1)] - k[m][n] * snorm[m * 13 + (n - 2)];
                    dp[m][n] = cp * dp[m][n - 1] - snorm[m * 13 + (n - 1)] * sp - k[m][n] * dp[m][n - 2];
                }
                // Coefficients move linearly with time from the epoch as cc = c + cd * time, so
                // time 0.5 adds half of each yearly change.
                cc[m][n] = c[m][n] + cd[m][n] * time;
                if (m != 0) cc[n][m - 1] = c[n][m - 1] + cd[n][m - 1] * time;
                double temp1 = pb * snorm[m * 13 + n];
                double temp2;
                double temp3;
                if (m == 0) {
                    temp2 = cc[m][n] * cm[m];
                    temp3 = cc[m][n] * sm[m];
                } else {
                    temp2 = cc[m][n] * cm[m] + cc[n][m - 1] * sm[m];
                    temp3 = cc[m][n] * sm[m] - cc[n][m - 1] * cm[m];
                }
                // Each (n, m) term feeds three sums: south through the latitude derivative, radial
                // weighted by fn[n] = n + 1, and scaledEast weighted by fm[m] = m with a factor of
                // sp still to divide out.
                south -= pb * temp2 * dp[m][n];
                scaledEast += fm[m] * temp3 * temp1;
                radial += fn[n] * temp2 * temp1;
                // At a geographic pole sp is 0, so scaledEast / sp is undefined. poleEast collects
                // the limiting east component instead.
                if (sp == 0.0 && m == 1) {
                    // z repeats the m = 1 recurrence without the sp factor, which keeps the pole
                    // limit finite.
                    if (n == 1) z[n] = z[n - 1];
                    else z[n] = z[n - 1] * cp - k[m][n] * z[n - 2];
                    poleEast += fm[m] * temp3 * pb * z[n];
                }
            }
        }
        double east;
        if (sp != 0.0) east = scaledEast / sp;
        else east = poleEast;

        // The second argument is the geodetic north component, formed by rotating south and radial
        // through the latitude difference. Positive results mean east of north, and RAD converts
        // the angle to degrees.
        double declination = Math.atan2(east, -south * cosLatDiff - radial * sinLatDiff);
        return declination * RAD;
    }
}
