/*
 * Drives the anfybump applet inside a real AWT Frame, with the test object itself serving as the
 * applet's stub and context. Each test sets parameters, creates a picture in a temporary folder,
 * calls init() and then either inspects the applet's fields or paints a frame into an offscreen
 * image and counts pixel colours. setUp supplies a base set of parameters that tests overwrite.
 * tearDown stops the render thread through stopApplet before destroying the applet and disposing
 * of the Frame. Paths where init() never returns run on a daemon thread and are polled through the
 * recorded status lines.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Plays the host's part: hands the applet its parameters and document base in a shown Frame,
// and records what it shows in the status line and which documents it opens.
public class AnfybumpTest implements AppletStub, AppletContext
{
	/**
	 * RGB values without alpha; count and the assertions mask pixels with WHITE so they can
	 * compare against these.
	 */
	static final int RED = 0xff0000, CYAN = 0x00ffff, GREY = 0x808080, GREEN = 0x00ff00, WHITE = 0xffffff;

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	Map<String,String> params = new HashMap<String,String>();
	URL documentBase;
	/**
	 * Synchronized because showStatus may be called from the applet's own thread while a test
	 * reads the list.
	 */
	final List<String> status = Collections.synchronizedList(new ArrayList<String>());
	URL shownUrl;
	String shownTarget;
	Frame frame = new Frame();
	anfybump applet = new anfybump();

	@Before public void setUp() throws IOException {
		documentBase = folder.getRoot().toURI().toURL();
		// Flattened key/value pairs, stored two at a time by the loop below.
		String[] base = {"credits", "Bump applet test", "image", "picture.png", "bumpimage", "no", "mouse", "no",
			"newframe", "no", "gc", "0", "priority", "5", "tablesize", "7", "intensity", "1", "zoom", "1", "delay", "5"};
		for (int i = 0; i < base.length; i += 2) params.put(base[i], base[i + 1]);
		picture("picture.png", 64, 48, RED, CYAN);
	}

	@After public void tearDown() throws InterruptedException {
		stopApplet();
		applet.destroy();
		frame.dispose();
	}

	// a picture whose left half has one colour and right half another
	void picture(String name, int w, int h, int left, int right) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) image.setRGB(x, y, x < w / 2 ? left : right);
		ImageIO.write(image, "png", new File(folder.getRoot(), name));
	}

	void textFile(String text) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "text.txt"));
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	void init() {
		applet.setStub(this);
		// A null layout lets setBounds place the applet at 40,40 with the 64x48 size of the
		// default picture.
		frame.setLayout(null);
		frame.setSize(200, 150);
		frame.add(applet);
		applet.setBounds(40, 40, 64, 48);
		frame.setVisible(true);
		applet.init();
	}

	// init() on a thread of its own, for the paths where it does not return
	Thread startInit() {
		Thread init = new Thread() { public void run() { init(); } };
		init.setDaemon(true);
		init.start();
		return init;
	}

	// the light's lookup gives 256 for every pixel: each frame shows the picture as it is
	void flatLight() {
		params.put("minoffset", "256");
		params.put("maxoffset", "256");
	}

	// stops the applet's thread where it waits to enter one of the applet's synchronized methods,
	// so that the stop does not end it inside AWT's drawing, holding AWT's lock
	void stopApplet() throws InterruptedException {
		Thread running = applet.thread;
		// While this monitor is held, a thread that tries to enter a synchronized anfybump method
		// stays BLOCKED. Once it is seen in that state, it cannot move on before stop() runs.
		synchronized (applet) {
			while (running != null && running.isAlive() && !(running.getState() == Thread.State.BLOCKED
				&& running.getStackTrace()[0].getClassName().equals("anfybump"))) Thread.sleep(1);
			applet.stop();
		}
		// A null thread means start() was never called, so there is nothing to wait for.
		if (running != null) running.join();
	}

	BufferedImage paint() {
		// The painted image is 64x48, the applet's bounds, independent of the Frame's state on
		// screen.
		BufferedImage shot = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		applet.paint(shot.getGraphics());
		return shot;
	}

	// renders frames for a while on the applet's own thread, then paints the last of them
	BufferedImage runAndPaint() throws InterruptedException {
		applet.start();
		Thread.sleep(500);
		stopApplet();
		return paint();
	}

	/**
	 * Masking with WHITE drops the alpha byte that getRGB returns, so opaque pixels compare equal
	 * to the constants.
	 */
	static int count(BufferedImage shot, int rgb) {
		int n = 0;
		for (int y = 0; y < shot.getHeight(); y++)
			for (int x = 0; x < shot.getWidth(); x++) if ((shot.getRGB(x, y) & WHITE) == rgb) n++;
		return n;
	}

	boolean statusShows(String text) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, before giving up.
		for (int i = 0; i < 100; i++) {
			// Iterating a synchronizedList needs its lock held by hand, or a concurrent add could
			// break the loop.
			synchronized (status) {
				for (String s : status) if (s != null && s.indexOf(text) >= 0) return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test public void lightMovesOverThePictureBumpedByItsOwnGreyLevels() throws InterruptedException {
		init();
		applet.start();
		Thread.sleep(300);
		int[] first = applet.targetPixels.clone();
		Thread.sleep(300);
		// Frames 300 ms apart must differ, which shows that the light has moved.
		assertFalse(Arrays.equals(first, applet.targetPixels));
		int lit = 0;
		for (int i = 0; i < first.length; i++) {
			int r = first[i] >> 16 & 0xff, b = first[i] & 0xff;
			// The left 32 columns come from the red half and the rest from the cyan half, so
			// lighting may scale a pixel but must not swap which channel dominates.
			assertTrue(i % 64 < 32 ? r >= b : b >= r);
			if (first[i] != 0) lit++;
		}
		assertTrue(lit > 0);
		// grey levels 85 | 170, blurred over three columns: 85 left of the edge, 113 at it
		assertEquals(85 - 113, applet.offsets[10 * 64 + 30]);
	}

	boolean bumped() {
		for (int offset : applet.offsets) if (offset != 0) return true;
		return false;
	}

	@Test public void bumpImageShapesTheRelief() throws IOException {
		// A uniform grey picture has no grey-level differences, so every offset is expected to be
		// zero.
		picture("picture.png", 64, 48, GREY, GREY);
		params.put("intensity", "2");
		init();
		assertFalse(bumped());
		// The black/white relief image replaces the picture's own grey levels as the bump source.
		// Its edge must produce nonzero offsets.
		picture("relief.png", 64, 48, 0, WHITE);
		params.put("bumpimage", "relief.png");
		applet = new anfybump();
		init();
		assertTrue(bumped());
	}

	@Test public void zoomScalesTheBumpMapToTheAppletSize() throws Exception {
		picture("picture.png", 32, 24, RED, CYAN);
		params.put("zoom", "2");
		flatLight();
		init();
		// With zoom 2 the map keeps the picture's 32x24 size; painting then fills the 64x48 applet
		// with two pixels per map pixel in each direction.
		assertEquals(32 * 24, applet.targetPixels.length);
		BufferedImage shot = runAndPaint();
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++) assertEquals(x < 32 ? RED : CYAN, shot.getRGB(x, y) & WHITE);
	}

	@Test public void mouseSteersTheLightUntilItRests() throws InterruptedException {
		params.put("mouse", "yes");
		init();
		applet.start();
		Thread.sleep(300);
		applet.mouseMove(null, 10, 10);
		Thread.sleep(100);
		applet.mouseMove(null, 10, 10);
		int steered = applet.phase;
		// For a mouse at (10,10) this traces to 64 + (64-10)*128 - 10 = 6966.
		assertEquals(64 + 64 * 128 - 10 * 128 - 10, steered);
		Thread.sleep(500);
		// After 500 ms the light is still at the steered position. After two more seconds of no
		// mouse moves, the phase has moved on by itself.
		assertEquals(steered, applet.phase);
		Thread.sleep(2000);
		assertTrue(applet.phase != steered);
	}

	@Test public void overlayIsDrawnAtItsPosition() throws Exception {
		picture("over.png", 4, 4, GREEN, GREEN);
		params.put("overimg", "over.png");
		params.put("overimgx", "5");
		params.put("overimgy", "6");
		flatLight();
		init();
		BufferedImage shot = runAndPaint();
		// A 4x4 overlay is 16 pixels; its corners at (5,6) and (8,9) fix its placement.
		assertEquals(16, count(shot, GREEN));
		assertEquals(GREEN, shot.getRGB(5, 6) & WHITE);
		assertEquals(GREEN, shot.getRGB(8, 9) & WHITE);
	}

	BufferedImage scroll(String mode, String... more) throws IOException {
		// Text is green and its shadow red, so count can tell them apart from each other and from
		// the black picture set below.
		String[] text = {"textfile", "text.txt", "textmode", mode, "textspeed", "3", "fontsize", "14", "bold", "yes",
			"shadow", "yes", "textred", "0", "textgreen", "255", "textblue", "0", "shadowred", "255", "shadowgreen", "0",
			"shadowblue", "0", "texty", "30", "wobbleamp", "0", "wobblespeed", "0", "waveamp", "0", "wavespeed", "0",
			"wavefreq", "0", "zoommin", "6", "zoommax", "30"};
		for (int i = 0; i < text.length; i += 2) params.put(text[i], text[i + 1]);
		for (int i = 0; i < more.length; i += 2) params.put(more[i], more[i + 1]);
		picture("picture.png", 64, 48, 0, 0);
		// A fresh applet on each call, so the mode and extra parameters of one call do not carry
		// into the next.
		applet = new anfybump();
		init();
		// each paint moves the text one step
		for (int i = 0; i < 200; i++) {
			BufferedImage shot = paint();
			if (count(shot, GREEN) > 0 && count(shot, RED) > 0) return shot;
		}
		fail(mode + " shows no text with its shadow");
		return null;
	}

	static int textHeight(BufferedImage shot) {
		int top = 48, bottom = -1;
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				if ((shot.getRGB(x, y) & WHITE) == GREEN) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
		// With no green pixel this gives -1 - 48 = -49.
		return bottom - top;
	}

	@Test public void textScrollsInEachMode() throws Exception {
		textFile("WWW WWW WWW\nsecond\nthird\n");
		scroll("horizontal", "wobbleamp", "5", "wobblespeed", "3");
		scroll("horizontal", "waveamp", "4", "wavespeed", "5", "wavefreq", "6");
		scroll("vertical");
		// The trailing newline adds no empty fourth line.
		assertEquals(Arrays.asList("WWW WWW WWW", "second", "third"), Arrays.asList(applet.lines));
		int zoomIn = textHeight(scroll("zoomin"));
		int zoomOut = textHeight(scroll("zoomout"));
		// Taken at their first visible frame, zoomin text is shorter than zoomout text.
		assertTrue(zoomIn < zoomOut);
	}

	@Test public void statusMessageShowsWhileTheMouseIsOver() {
		params.put("statusmsg", "over the picture");
		init();
		applet.mouseEnter(null, 1, 1);
		// The message set on mouseEnter is checked as the last status entry; mouseExit must then
		// replace it with an empty string.
		assertEquals("over the picture", status.get(status.size() - 1));
		applet.mouseExit(null, 1, 1);
		assertEquals("", status.get(status.size() - 1));
	}

	@Test public void clickOnALocalPageOpensTheLink() throws IOException {
		params.put("link", "page.html");
		params.put("framename", "side");
		init();
		applet.mouseDown(null, 1, 1);
		assertEquals(new URL(documentBase, "page.html"), shownUrl);
		// framename alone does not choose a target; only with newframe set to yes is it passed to
		// showDocument.
		assertNull(shownTarget);
		params.put("newframe", "yes");
		applet = new anfybump();
		init();
		applet.mouseDown(null, 1, 1);
		assertEquals("side", shownTarget);
	}

	@Test public void clickOnAnUnregisteredSiteOpensTheInfoWindow() throws Exception {
		final File root = folder.getRoot();
		// An http document base on another host, whose handler still reads files from the
		// temporary folder, so resources load while the page does not count as local.
		documentBase = new URL("http", "pictures.example", 80, "/", new URLStreamHandler() {
			protected URLConnection openConnection(URL url) throws IOException {
				return new File(root, url.getPath()).toURI().toURL().openConnection();
			}
		});
		params.put("link", "page.html");
		params.put("regcode", "ABCDEFGH+IJKLMNOP");
		init();
		applet.start();
		// Waits up to about 2.5 seconds for the info text to be filled in before clicking.
		for (int i = 0; i < 50 && applet.window.info.getText().length() == 0; i++) Thread.sleep(50);
		applet.mouseDown(null, 1, 1);
		assertTrue(applet.window.isVisible());
		assertTrue(applet.window.info.getText().indexOf("not registered") >= 0);
		// The click shows the info window instead of following the link.
		assertNull(shownUrl);
	}

	@Test public void animationRunsThroughTheFallbackProducer() throws Exception {
		String vendor = System.getProperty("java.vendor");
		// The vendor is changed only around init(), where the applet picks its image producer, and
		// the finally block restores it for later tests.
		System.setProperty("java.vendor", "Microsoft Corporation");
		try {
			flatLight();
			init();
		} finally {
			System.setProperty("java.vendor", vendor);
		}
		assertNull(applet.memSource);
		BufferedImage shot = runAndPaint();
		// With a flat light each half keeps its colour: 32 columns by 48 rows, 1536 pixels of
		// each.
		assertEquals(32 * 48, count(shot, RED));
		assertEquals(32 * 48, count(shot, CYAN));
	}

	@Test public void missingOrWrongCreditsStopInit() throws InterruptedException {
		for (String credits : new String[] {null, "Other applet"}) {
			// Covers both a missing credits parameter and one with the wrong text.
			if (credits == null) params.remove("credits"); else params.put("credits", credits);
			status.clear();
			applet = new anfybump();
			Thread init = startInit();
			assertTrue(statusShows("Credits"));
			// init() is expected to stay inside, so its thread is stopped once the status has been
			// checked.
			assertTrue(init.isAlive());
			init.stop();
		}
	}

	@Test public void missingPictureIsNamedInTheStatus() throws InterruptedException {
		params.put("image", "missing.png");
		Thread init = startInit();
		assertTrue(statusShows("missing.png"));
		init.stop();
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() { return documentBase; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	// AppletContext
	public AudioClip getAudioClip(URL url) { return null; }
	/**
	 * Loads through the default Toolkit, so file URLs under the temporary folder resolve as on a
	 * real page.
	 */
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return null; }
	public void showDocument(URL url) { shownUrl = url; }
	/**
	 * Records both values so the click test can tell the one-argument form (target left null) from
	 * the targeted one.
	 */
	public void showDocument(URL url, String target) { shownUrl = url; shownTarget = target; }
	public void showStatus(String text) { status.add(text); }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
