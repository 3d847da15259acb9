/*
 * Checks NavigationMath's UTM zone and band letter, including the Norway and Svalbard exceptions,
 * the messages for refused input, the sign of grid convergence around the central meridian,
 * WmmCalculator's declination at known places on a fixed date, and FormatUtil's text forms.
 */
package de.ixvivik.deklinationsrechner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class NavigationMathTest {
	@Test
	fun zonesFollowTheStripsWithTheirExceptions() {
		assertEquals(32, NavigationMath.utmZone(48.137, 11.575))
		// Norway: west coast in 32 instead of 31. Svalbard: 33 instead of 32.
		assertEquals(32, NavigationMath.utmZone(60.0, 5.0))
		assertEquals(33, NavigationMath.utmZone(78.0, 10.0))
		// Both ends of the longitude range stay in range: -180 is zone 1 and +180 is zone 60.
		assertEquals(1, NavigationMath.utmZone(0.0, -180.0))
		assertEquals(60, NavigationMath.utmZone(0.0, 180.0))
	}

	@Test
	fun bandLettersEndAtTheUtmLimits() {
		assertEquals("C", NavigationMath.utmLetter(-80.0))
		assertEquals("N", NavigationMath.utmLetter(0.0))
		assertEquals("X", NavigationMath.utmLetter(84.0))
		// Outside -80 to 84 degrees the band letter is empty.
		assertEquals("", NavigationMath.utmLetter(-80.1))
		assertEquals("", NavigationMath.utmLetter(84.1))
	}

	@Test
	fun refusedInputGivesItsMessage() {
		// NaN, a longitude above 180 and a latitude below -90 all give the same message.
		for ((lat, lon) in listOf(Double.NaN to 0.0, 0.0 to 180.5, -90.5 to 0.0)) {
			assertEquals("Bitte gültige Koordinaten eingeben.", assertThrows(IllegalArgumentException::class.java) { NavigationMath.calculate(lat, lon) }.message)
		}
		// 85 degrees is a valid latitude but lies beyond the UTM range.
		assertEquals("Für diesen Breitengrad ist UTM nicht mehr die passende Kartenprojektion.",
			assertThrows(IllegalArgumentException::class.java) { NavigationMath.calculate(85.0, 0.0) }.message)
	}

	@Test
	fun convergenceChangesSignAtTheCentralMeridian() {
		// Zone 32 has its central meridian at 9 degrees.
		assertEquals(-1.9, NavigationMath.gridConvergence(48.137, 11.575, 32), 0.05)
		// West of the central meridian the sign flips, and it flips again in the southern
		// hemisphere.
		assertTrue(NavigationMath.gridConvergence(48.137, 7.0, 32) > 0)
		assertTrue(NavigationMath.gridConvergence(-33.9, 11.575, 32) > 0)
		// Just south of the equator the northward sample lies on the northern side.
		assertEquals(0.0, NavigationMath.gridConvergence(-0.000005, 11.575, 32), 0.01)
		// At exactly 84 degrees the convergence is 0.
		assertEquals(0.0, NavigationMath.gridConvergence(84.0, 11.575, 32), 0.0)
	}

	@Test
	fun declinationMatchesTheModelAtKnownPlaces() {
		val mid2025 = Date(1751371200000L) // 2025-07-01 12:00 UTC
		val wmm = WmmCalculator()
		assertEquals(4.4, wmm.declination(48.137, 11.575, mid2025), 0.2)
		assertEquals(-12.7, wmm.declination(40.71, -74.01, mid2025), 0.3)
		// Even at the pole the declination comes out finite.
		assertTrue(wmm.declination(90.0, 0.0, mid2025).isFinite())
	}

	@Test
	fun formatsLabelSignsAndKeepThePointForMaps() {
		assertEquals("2,5° West", FormatUtil.signedDeg(-2.5))
		assertEquals("0,0° Ost", FormatUtil.signedDeg(0.0))
		assertEquals("33,90000° S / 70,60000° W", FormatUtil.coordDe(-33.9, -70.6))
		// The maps form keeps the decimal point and the minus sign and uses no hemisphere letters.
		assertEquals("48.13700, -11.57500", FormatUtil.coordMaps(48.137, -11.575))
	}
}
