/*
 * Tests the camp map end to end under Robolectric. A local HTTP server on SiteServer.PORT, either
 * the data-file SiteServer or a fixed-body one, stands in for the network. The activity opens and
 * gets a GPS fix at 46.5, 6.6, and the tests check markers, alerts, site dialogs and started
 * intents. Fetches start either from the 100 ms poll, run by advancing the paused main looper, or
 * from a drawn frame, and awaitFetch waits on the progress bar until they end. Each test must
 * start its server before openAtFix, and may call frame only while no fetch runs.
 */
package com.briveza.freecamp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.briveza.freecamp.CampmapActivity;
import com.briveza.freecamp.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import siteserver.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class CampmapTest {
	/**
	 * Every test binds the same fixed port, so stopServer must release this one after each test or
	 * the next bind fails.
	 */
	private HttpServer server;
	private int requests;
	private ActivityController<CampmapActivity> controller;
	private CampmapActivity activity;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	private void startSiteServer() throws Exception {
		server = SiteServer.start(SiteServer.PORT, Paths.get("stubs/server/sites.txt"));
	}

	/** A tiny server that answers every request with body. */
	private void serve(String body) throws Exception {
		// Takes SiteServer.PORT, where the other tests serve sites, so the app's fetch reaches
		// this handler instead.
		server = HttpServer.create(new InetSocketAddress("localhost", SiteServer.PORT), 0);
		server.createContext("/", exchange -> {
			requests++;
			byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
			// This API reads a length of 0 as chunked, so an empty body would go out chunked.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	/** Opens the app and gives it a GPS fix at 46.5, 6.6. */
	private void openAtFix() {
		controller = Robolectric.buildActivity(CampmapActivity.class).setup();
		activity = controller.get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.5);
		fix.setLongitude(6.6);
		fix.setTime(System.currentTimeMillis());
		// Reaches only the listeners registered for GPS at this moment; the idle after it runs
		// whatever that delivery queued on the main looper.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's 100 ms poll start the first fetch, then waits for it. */
	private void firstFetch() throws Exception {
		// Runs the main-looper tasks due within 100 ms; the fetch then ends in real time, which
		// awaitFetch waits out.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		awaitFetch();
	}

	/** Waits for the running fetch, if any, to end, as the progress bar shows. */
	private void awaitFetch() throws Exception {
		View progress = activity.findViewById(R.id.marker_progress);
		// At most 500 rounds of 10 ms, about 5 s; each idle applies results posted back to the
		// main looper, and those can hide the bar.
		for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, progress.getVisibility());
	}

	/** Draws the window, as a phone's next frame does, and tells whether that started a fetch. */
	private boolean frame() {
		View decor = activity.getWindow().getDecorView();
		// Drawing the decor runs the draw pass, where MyMapView.computeScroll reports centre and
		// zoom; createBitmap throws while the decor has no size yet.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		// Callers draw only when no fetch runs, so a visible bar means this draw started one.
		return activity.findViewById(R.id.marker_progress).getVisibility() == View.VISIBLE;
	}

	private void touch(int action, float x, float y) {
		LocationViewers.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private List<SiteOverlayItem> sitesOnMap() {
		List<SiteOverlayItem> sites = new ArrayList<SiteOverlayItem>();
		for (Overlay overlay : LocationViewers.mapView.getOverlays()) {
			if (!(overlay instanceof MarkerItemizedOverlay)) continue;
			MarkerItemizedOverlay markers = (MarkerItemizedOverlay) overlay;
			for (int i = 0; i < markers.size(); i++) sites.add(markers.createItem(i));
		}
		return sites;
	}

	private List<String> namesOnMap() {
		return sitesOnMap().stream().map(SiteOverlayItem::getName).collect(Collectors.toList());
	}

	/** Taps just above the point of the named site, inside its marker, and returns the dialog. */
	private AlertDialog tap(String name) {
		MyMapView map = LocationViewers.mapView;
		for (SiteOverlayItem site : sitesOnMap()) {
			if (!site.getName().equals(name)) continue;
			GeoPoint center = map.getMapCenter(), point = site.getPoint();
			// At zoom 10 the stub has about 1373 microdegrees a pixel, so Camping du Lac at 6.63
			// against a centre at 6.6 sits 30000 / 1373 ≈ 21.8 px right of the middle.
			float x = map.getWidth() / 2f + (point.getLongitudeE6() - center.getLongitudeE6())
					* (float) map.getWidth() / map.getLongitudeSpan();
			// Screen y grows downward, so latitude is subtracted. The extra 5 px up land inside
			// the marker, which boundCenterBottom puts above its point; Rect.contains excludes the
			// bottom edge, so a tap right on the point would miss.
			float y = map.getHeight() / 2f - (point.getLatitudeE6() - center.getLatitudeE6())
					* (float) map.getHeight() / map.getLatitudeSpan() - 5;
			// No MOVE between DOWN and UP keeps the stub's dragged flag false, so the UP counts as
			// a tap.
			touch(MotionEvent.ACTION_DOWN, x, y);
			touch(MotionEvent.ACTION_UP, x, y);
		}
		// With no site of that name nothing is tapped, and this returns the last dialog shown,
		// possibly null.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private AlertDialog openDialogOf(String name) throws Exception {
		startSiteServer();
		openAtFix();
		firstFetch();
		return tap(name);
	}

	@Test
	public void opensAtZoom10AndCentresOnTheFirstFix() {
		openAtFix();
		MyMapView map = LocationViewers.mapView;
		assertEquals(10, map.getZoomLevel());
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
		assertEquals(View.GONE, activity.findViewById(R.id.marker_progress).getVisibility());
		assertEquals(new GeoPoint(46500000, 6600000), map.getMapCenter());
		// Closing the app stops the GPS updates and the poll for the first fetch.
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		controller.pause().stop().destroy();
		assertEquals(List.of(), shadowOf(locationManager).getLocationUpdateListeners());
		// Runs the clock past the poll delay, so a poll still queued after destroy would have had
		// its chance to show the bar.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, activity.findViewById(R.id.marker_progress).getVisibility());
	}

	@Test
	public void showsTheSitesInViewFromTheServer() throws Exception {
		startSiteServer();
		openAtFix();
		firstFetch();
		assertEquals(List.of("Camping du Lac", "Les Pins", "Camping du Jorat"), namesOnMap());
	}

	@Test
	public void showsTheNetworkAlertWhenTheServerIsDown() throws Exception {
		openAtFix();
		firstFetch();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("network"));
		assertEquals(List.of(), namesOnMap());
	}

	@Test
	public void aMalformedEntryEndsTheListAndKeepsTheEntriesBeforeIt() throws Exception {
		String site = "{\"lat\":46.5,\"lng\":6.6,\"name\":\"%s\",\"addr\":\"\",\"facility\":\"\",\"phone\":\"\",\"website\":\"\"}";
		serve("[" + String.format(site, "First") + ",{\"lat\":46.5}," + String.format(site, "Third") + "]");
		openAtFix();
		firstFetch();
		assertEquals(List.of("First"), namesOnMap());
	}

	@Test
	public void aBodyThatIsNoArrayAddsNothingAndShowsNoAlert() throws Exception {
		serve("{\"error\":\"busy\"}");
		openAtFix();
		firstFetch();
		assertEquals(1, requests);
		assertEquals(List.of(), namesOnMap());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aDragFetchesTheSitesOfTheNewArea() throws Exception {
		startSiteServer();
		openAtFix();
		firstFetch();
		// Two steps of 300 and 355 px leftwards, each measured from the last event's x. At zoom 10
		// the 655 px move the centre about 655 × 1373 ≈ 899500 microdegrees east, from 6.6 to
		// about 7.5.
		touch(MotionEvent.ACTION_DOWN, 700, 200);
		touch(MotionEvent.ACTION_MOVE, 400, 200);
		touch(MotionEvent.ACTION_MOVE, 45, 200);
		touch(MotionEvent.ACTION_UP, 45, 200);
		assertTrue(frame());
		awaitFetch();
		assertTrue(namesOnMap().containsAll(List.of("Camping de l'Aar", "Gürbetal")));
		assertFalse(namesOnMap().contains("Au Bord du Léman"));
	}

	@Test
	public void aFrameFetchesOnlyWhenTheCentreOrZoomChanged() throws Exception {
		startSiteServer();
		openAtFix();
		firstFetch();
		// Even the first frame() call fetches, because MyMapView took its old values at
		// construction, when the stub map stood at 0,0 and zoom 1.
		assertTrue(frame());
		awaitFetch();
		assertFalse(frame());
		// The stub's setZoom applies at once, so the next frame sees 9 against 10.
		LocationViewers.mapView.getController().setZoom(9);
		assertTrue(frame());
		awaitFetch();
	}

	@Test
	public void aTapOnAMarkerShowsTheSiteDialog() throws Exception {
		AlertDialog dialog = openDialogOf("Camping du Lac");
		assertEquals("Camping du Lac", text(dialog, R.id.sitename));
		assertEquals("Address: Chemin du Camping 3, Lausanne", text(dialog, R.id.address));
		assertEquals("Showers, shop, lake beach", text(dialog, R.id.facility));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.upgrade).getVisibility());
		dialog.dismiss();
		dialog = tap("Les Pins");
		assertEquals("Les Pins", text(dialog, R.id.sitename));
		assertEquals(View.GONE, dialog.findViewById(R.id.address).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.upgrade).getVisibility());
	}

	@Test
	public void directionOpensTheRouteInMaps() throws Exception {
		openDialogOf("Camping du Lac").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// AlertDialog passes button clicks to the listener through a handler message, so the
		// looper must run before the intent appears.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://maps.google.com/maps?f=d&daddr=46.52,6.63+ (Camping du Lac)", intent.getDataString());
		assertEquals("com.google.android.apps.maps", intent.getComponent().getPackageName());
	}

	@Test
	public void theUpgradeLinkOpensTheStore() throws Exception {
		openDialogOf("Camping du Lac").findViewById(R.id.upgrade).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.briveza.camp&hl=pt_PT", intent.getDataString());
	}
}
