/*
 * Renders an animated bump-mapped picture in an applet. init reads the parameters and loads a
 * colour image and a bump source. It turns the blurred grey levels into per-pixel table offsets
 * and fills a sine-shaped depth table and three 768-entry colour ramps. The thread started by
 * start() then loops: renderPixels indexes the depth table through each pixel's offset plus a
 * moving phase and maps channel plus depth through the ramps into targetPixels. Those pixels are
 * pushed through a MemoryImageSource or the anfy producer and drawn, with an optional overlay
 * image and optional scrolling text, into an off-screen buffer that is copied to the screen. Mouse
 * movement shifts the phase by hand and pauses the automatic motion for two seconds.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class anfybump extends Applet implements Runnable, ImageObserver
{
	/**
	 * Square table of tableSize*tableSize depths indexed as row*tableSize+column, each stored
	 * masked to 0..511; init briefly uses it as scratch space for grey levels before filling it
	 * with depths.
	 */
	int[] lookup;         // the lookup table that is used to displace the phase
	int[] redChannel;	  // 'red' part of the source image
	int[] greenChannel;   // 'green' part of the source image
	int[] blueChannel;    // 'blue' part of the source image
	/**
	 * Per-pixel shift of the lookup index: horizontal grey difference plus tableSize times the
	 * vertical difference, both scaled by intensity, so slopes move the index across columns and
	 * rows.
	 */
	int[] offsets;        // contains the bump-data
	/**
	 * Indexed by a channel value (0..255) plus a depth (0..511): entries below 256 are black,
	 * 256..511 ramp up and 512..767 saturate, so a depth of 256 leaves the channel unchanged.
	 */
	int[] redPalette = new int[768];         // red components of the colour look-up table
	int[] greenPalette = new int[768];       // green components of the colour look-up table
	int[] bluePalette = new int[768];        // blue components of the colour look-up table
	/**
	 * Added to every lookup index in renderPixels, so changing it slides the whole depth pattern
	 * under the image; written both by run and by mouseMove.
	 */
	int phase;            // index into the lookup table

	int lastIndex;
	int unusedIndex;

	double angleX;			  // this is the phase, used to calculate the animation
	double angleX2, angleX3;
	double angleY;			  // this is the phase, used to calculate the animation
	double angleY2, angleY3;

	Frame frame;

	/**
	 * imageSize holds the width and height of the loaded source image, which size the channel and
	 * offset arrays.
	 */
	Dimension imageSize,layoutSize;

	double baseOffset;		// sine offset of the lookup row being computed
	int centerX,centerY;	// the centre pixel position
	double stepX,stepY;		// steps in x,y for the animation

	private Image aniImage;

	int aniX,aniY;
	int intensity = 1; // intensity of the effect
	/**
	 * Replaced in init by 2 raised to the size parameter minus (zoom-1); halfTable and indexMask
	 * are derived from the final value.
	 */
	int tableSize = 256; // size of the lookup table
	int halfTable = 128;      // tableSize/2
	/**
	 * Works as a modulo only because tableSize is a power of two, e.g. 256*256-1 = 65535 keeps the
	 * low 16 bits of any index.
	 */
	int indexMask = 65535;   // ((tableSize*tableSize)-1) (used for fast arithmetic)
	int loopIndex;
	int tableColumn;

	anfy pixelProducer;  // creates pixels to display
	MemoryImageSource memSource;  // where pixels to display come from (the producer)
	boolean animated = false;  // whether the memory image source can be animated

	Toolkit toolkit;
	/**
	 * lastMoveTime and interacting are set by mouseMove; run clears interacting once more than
	 * 2000 ms pass without a move, resuming the automatic motion.
	 */
	long lastMoveTime;
	boolean interacting;

	/**
	 * Extra milliseconds slept by waitsync after each frame, on top of its 10 ms frame pacing.
	 */
	int frameDelay;   // delay between frames (what is displayed)
	long frameStart;  // the time at which the current frame started

	Thread thread;

	Lware window;
	int frameCounter;     // frames since the last garbage collection
	int width,height;
	int bumpWidth;
	int bumpHeight;
	/**
	 * Number of frames between explicit System.gc calls; negatives are clamped to 0, and 0 is not
	 * reached by the pre-incremented counter until it wraps, so no periodic collection happens.
	 */
	int gcInterval;
	int priority;
	/**
	 * Block size in pixels: the bump map and rendered image are width/zoom by height/zoom and are
	 * scaled up to the applet size when drawn.
	 */
	int zoom=1;

	// pixel arrays
	int[] sourcePixels;	  // the pixel data from the source image
	int[] targetPixels;   // pixel data after it and the bump-map have been combined

	private Image renderImage; // rendered image of bump-mapped data
	private Graphics spareGraphics;
	private Image sourceImage; // the image currently being loaded
	String fontName,sizeParam,colorParam,textParam,urlParam,speedParam,modeParam;
	String stepParam,alignParam,extraParam,valueParam,pathParam,styleParam;
	String offsetParam,widthParam,heightParam,textColorName,bgColorName;
	String countParam,delayParam,directionParam,gcParam,priorityParam;
	String rowParam;

	private Image bufferImage;
	private Graphics offscreenGraphics;
	/**
	 * frameReady is set by imageUpdate when a new overlay frame arrives and cleared by
	 * prepaniframe; aniReady records whether frames arrived during CheckAniGIF and decides whether
	 * prepaniframe waits for each frame.
	 */
	boolean frameReady = false;
	boolean aniReady = false;

	/**
	 * Bump-map size in cells (dimension divided by zoom); renderPixels walks exactly cellsX*cellsY
	 * entries of offsets, channels and targetPixels.
	 */
	int cellsX,cellsY;
	int auxCount;
	double amplitude;
	int minOffset,maxOffset;
	int auxLevel;
	final String markerText = decode("");
	/**
	 * Decided in init from the page's protocol and host or a match in the host list; mouseDown
	 * follows the link only when it is true and shows the info window otherwise.
	 */
	boolean isLocal = false;
	URL linkUrl;
	boolean openLink = false;
	int areaWidth,areaHeight;
	/**
	 * Horizontal position of the scroll text; starts at the right edge and goes back there once
	 * the whole text has left on the left.
	 */
	int scrollX;
	int scrollBase;
	int textPixelWidth;
	int fontHeight;
	int fontDescent;
	String textBody;
	int scrollStep;
	boolean scrollEnabled;
	boolean shadowEnabled;
	Color foreground;
	Color shadowColor;
	Font textFont;
	int waveAmplitude;
	int waveSpeed;
	int waveFrequency;
	/**
	 * waveIndex moves backwards from 360 through the wave tables; waveOffsetsA gives each column's
	 * target y and waveOffsetsB the same y measured from the hidden strip below the visible area.
	 */
	int waveIndex;
	int[] waveOffsetsA;
	int[] waveOffsetsB;
	String[] lines;
	/**
	 * 0 horizontal, 1 vertical, 2 growing zoom, 3 shrinking zoom; set in scrollinitial and
	 * dispatched on in scrolltext.
	 */
	int scrollMode;
	int zoomCount;
	Font[] zoomFonts;
	int zoomMinSize;
	int zoomMaxSize;
	private int wobbleAmplitude;
	int horizY;
	int wobblePhase;
	int wobbleSpeed;
	int vertOffset;
	int lineHeight;
	int[] lineXs;
	int zoomIndex;
	int lineIndex;
	float centerXf,centerYf;
	/**
	 * Height of the hidden strip added below the visible buffer for wave text; stays 0 unless a
	 * horizontal wave is configured, so init then creates a buffer of exactly the visible size.
	 */
	int scrollRows;
	int scrollRows2;
	String statusText;
	int lastMouseX,lastMouseY;
	boolean mouseMoveEnabled;
	public static int guard;


/**
 * Sets frameReady only when a notification for the overlay carries exactly FRAMEBITS, a complete
 * frame of a multi-frame image, so combined flags do not count; returning true keeps the toolkit
 * sending updates for every image.
 */
public boolean imageUpdate( Image image,int infoFlags,int x, int y,int imgWidth, int imgHeight ) {
	if (image == aniImage) {
		if (infoFlags == FRAMEBITS) {
			frameReady = true;
		}
		return true;
	}
	return true;
}

/**
 * Hides the info window, flushes the overlay and off-screen buffer and disposes its graphics, then
 * asks for a collection so their pixel memory can be reclaimed.
 */
public void destroy() {
	if (window != null) window.hide(); // hide the info window
	window = null;
	if (aniImage != null) {
		aniImage.flush();
	}
	aniImage = null;
	if (bufferImage != null) {
		bufferImage.flush();
	}
	bufferImage = null;
	if (offscreenGraphics != null) {
		offscreenGraphics.dispose();
	}
	offscreenGraphics = null;
	System.gc();
}

/**
 * Draws the current overlay frame at aniX,aniY into the off-screen buffer; when the overlay is
 * known to animate it first polls every 8 ms until imageUpdate reports a new frame and clears the
 * flag, so each loop shows a fresh frame. Being synchronized makes the notifyAll call legal.
 */
synchronized public void prepaniframe() {
	if (aniReady == true) {
		notifyAll();
		while (frameReady == false) {
			Thread.yield();
			try {
				Thread.sleep(8);
			} catch (InterruptedException e){}
		}
		frameReady = false;
	}
	offscreenGraphics.drawImage( aniImage,aniX,aniY,this );
}

/**
 * Starts loading the overlay and, when the pixel source is animated, gives it three rounds of 100
 * ms to deliver a frame; the answer becomes aniReady in run. When animated is false it returns
 * false and prepaniframe draws without waiting.
 */
synchronized public boolean CheckAniGIF() {
	prepareImage( aniImage,this );
	if (animated) {
		for (int i=0; i<3; i++) {
			notifyAll();
			Thread.yield();
			try {Thread.sleep(100);} catch (InterruptedException e){}
		}
		return frameReady;
	} else return false;
}

/**
 * Retries fetchImage once if the runtime lacks a method it calls.
 */
Image loadImage(String imageFileName) {
	try {
    	return fetchImage(imageFileName);
    } catch(NoSuchMethodError e) {
    	return fetchImage(imageFileName);
    }
}

/**
 * Resolves the name against the page, first tries to read it as a class resource and decode the
 * bytes, then falls back to network loading, and finally waits until the width is known. On
 * complete failure it repeats a status message 25 times at 250 ms, about 6.25 s, and returns null.
 */
synchronized Image fetchImage(String imageFileName) {
	URL baseUrl = null;
	Image image = null;
	try { baseUrl = new URL(this.getDocumentBase(), imageFileName);
	} catch( MalformedURLException eee) {}

	try {
		try {
		  	// A resource found through the class loader is copied in 512-byte chunks into memory
		  	// and decoded from the bytes, avoiding a separate network fetch.
		  	InputStream is = getClass().getResourceAsStream(baseUrl.toString());
		  	if (is != null) {
		  	    ByteArrayOutputStream currentBuffer = new ByteArrayOutputStream( 1024 );
		  	    byte[] localBuff = new byte [512];
		  	    boolean done = false;
		  	    byte[] data;
		  	    try {
			  	    while( !done ) {
			  	        int amountRead = is.read(localBuff,0,512);
			  	        if (amountRead != -1) {
			  	            currentBuffer.write( localBuff, 0, amountRead );
			  	            currentBuffer.flush();
			  	        } else {
			  	            done = true;
			  	        }
			  	    }
			  	    data = currentBuffer.toByteArray();
			  	    currentBuffer.close();
			  	    is.close();
			  	} catch( IOException eio) {
			  		data = null;
			  	}
	  	        System.gc();
	  	        if ( data!=null ) {
	    			image = getToolkit().createImage(data);
	    			prepareImage(image, this);
	    		}
	    	}
	  	} catch (NoSuchMethodError e) {
	  	}
	} catch (SecurityException e) {
	}
	// Up to five attempts alternate the default toolkit and the applet's getImage on even and odd
	// counts; a tracker error clears the image and tries again, while success sets cnt to 6 to
	// leave the loop.
	if (image == null) {
		int cnt = 0;
		while (cnt < 5) {
			try {
				if ((cnt % 2) == 0) {
					image = Toolkit.getDefaultToolkit().getImage(baseUrl);
				} else {
					image = getImage(baseUrl);
				}
				cnt++;
				MediaTracker mediaTracker=new MediaTracker(this);
				notifyAll();
				Thread.yield();
				try {
					mediaTracker.addImage(image,0);
					mediaTracker.waitForID(0);
				} catch (InterruptedException e) {
					image = null;
				}
				if (mediaTracker.isErrorID(0)) {
					image = null;
					continue;
				}
				cnt = 6;
			} catch (NullPointerException e) {
				System.gc();
			}
		}
	}
	if (image==null) {
	    int cnt = 0;
	    while (cnt<25) {
	        showStatus(new StringBuffer(decode("\000\036eCUe\000xMC,\002p\014N(\015pI\007")).append(imageFileName).append(decode("d")).toString());
	        try {
				Thread.sleep(250);
			} catch (InterruptedException e) {}
	        cnt++;
	    }
	    return image;
	}
	// An image made from bytes may still be decoding; its width stays negative until the size is
	// known, and init sizes arrays from it right after.
	while(image.getWidth(this) < 0) {
		notifyAll();
		Thread.yield();
		try {Thread.sleep(100);} catch (InterruptedException e) {}
	}
	return image;
}

// shows a status message forever
private final void statusLoop() {
	while(true) {
		showStatus(decode("\006\036rHN1\0377\\F7\015zIS \0367AN6\037~B@e\003e\014D-\015yKB!M"));
		try { Thread.sleep(500);
		} catch( InterruptedException eee) {}
	}
}

byte wrapDelta(int i, int j, int k, int l) {
int i1 = i - j;
if(i1 >= k)
	return (byte) i1;
else
	return (byte) (l - ((k - i1) - 1));
}

/**
 * Builds everything run needs: parameters, pixel, offset, lookup and palette arrays and the image
 * source. Order matters: scrollinitial must run before the buffer is created because it sets
 * scrollRows, and the depth table is filled only after the blur may have used lookup as scratch.
 */
public void init() {
	setLayout(null);addNotify();
    toolkit = getToolkit();
	statusText = getParameter(decode("6\030vXR6\001dK"));
	String stringParam = getParameter(decode("&\036rHN1\037"));
	// A missing value, or one without the expected prefix, stops init permanently in statusLoop.
	if (stringParam == null) {
		statusLoop();
	} else if (!stringParam.startsWith(decode("\007\031z\\\007$\034g@B1"))) {
		statusLoop();
	}
	// The info window is created hidden; mouseDown shows it on pages that are not local.
	window = new Lware(this, decode("\007\031z\\\007$\034g@B1"));
	window.hide();
	String str;
	// Protocol and host fall back to fixed values when the security manager refuses access to the
	// document base.
	try {
		str = getDocumentBase().getProtocol();
	} catch (SecurityException e) {
		str = decode("-\030c\\");
	}
	String str2;
	try {
		str2 = getDocumentBase().getHost();
	} catch (SecurityException e) {
		str2 = "";
	}
	str2.toLowerCase();
	str.toLowerCase();
	// Pages with the matched protocol, with no host, or whose host matches one of the listed forms
	// count as local without consulting the host list.
	if (str.equals(decode("#\005{I")) || str2.length() < 1 || str2.startsWith(decode("t^ \002")) || str2.equals(decode(")\003tMK-\003dX"))) {
		isLocal = true;
		stringParam = getParameter(decode(")\005yG"));
	} else {
		// A four-character prefix is stripped before the host is compared with the list.
		if (str2.startsWith(decode("2\033`\002"))) {
			str2 = str2.substring(4);
		}
		int hostLength = str2.length();
		if (hostLength > 0) {
			char[] hostChars = new char[hostLength];
			str2.getChars(0, hostLength, hostChars, 0);
			// Replaces a '0' at positions 0, 5, 10 and so on with '1', e.g. "00000000" becomes
			// "10000100".
			for (int n = 0; n < hostLength; n += 5) {
				if (hostChars[n] == '0') {
					hostChars[n] = '1';
				}
			}
			str2 = new String(hostChars);
		}
		String hostList = getParameter(decode("7\011pOH!\011"));
		// Splits the parameter on '+': hostEnds holds the index of each '+' and finally the
		// length, so "a+bc" gives ends 1 and 4 and hosts "a" and "bc". Lists of five characters or
		// fewer are ignored.
		if (hostList != null && hostList.length() > 5) {
			// compare the page's host against the '+'-separated host list
			hostList.toLowerCase();
			int hostCount = 1;
			try {
				for (int n = 0; n < hostList.length(); n++) {
					if (hostList.charAt(n) == '+') {
						hostCount++;
					}
				}
			} catch (StringIndexOutOfBoundsException e) {}
			int[] hostEnds = new int[hostCount];
			if (hostCount == 1) {
				hostEnds[0] = hostList.length();
			} else {
				int hostIndex = 0;
				try {
					for (int n = 0; n < hostList.length(); n++) {
						if (hostList.charAt(n) == '+') {
							hostEnds[hostIndex] = n;
							hostIndex++;
						}
					}
				} catch (StringIndexOutOfBoundsException e) {}
				hostEnds[hostIndex] = hostList.length();
			}
			String[] hosts = new String[hostCount];
			int start = 0;
			for (int n = 0; n < hostCount; n++) {
				try {
					hosts[n] = hostList.substring(start, hostEnds[n]);
				} catch (StringIndexOutOfBoundsException e) {}
				start = hostEnds[n] + 1;
			}
			// Each entry passes through window.dr before the comparison; any match marks the page
			// local.
			for (int n = 0; n < hostCount; n++) {
				if (str2.equals(window.dr(hosts[n], 0, isLocal))) {
					isLocal = true;
				}
			}
		}
		stringParam = getParameter(decode(")\005yG"));
	}

	// A link parameter other than the special value becomes linkUrl relative to the page; a
	// malformed one leaves no link, and then clicks do nothing.
	if (stringParam != null) {
	    if (!stringParam.equalsIgnoreCase(decode("+\003"))) {
            try {
                linkUrl = new URL(getDocumentBase(), stringParam);
            } catch (MalformedURLException e3) {
                linkUrl = null;
            }
	    }
	    stringParam = getParameter(decode("+\011`JU$\001r"));
	} else {
		stringParam = getParameter(decode("+\011`JU$\001r"));
	}
	// A matching value makes mouseDown open the link in the frame named by a further parameter.
	if(stringParam.equalsIgnoreCase(decode("<\011d"))) {
		openLink = true;
	}
	Container parentContainer = getParent();
	// Walks up the component tree to the enclosing Frame, whose cursor shows waiting now and is
	// switched to a hand or the default cursor when run starts.
	while(!(parentContainer instanceof Frame)) {
		parentContainer = parentContainer.getParent();
	}
    frame = (Frame) parentContainer;
    frame.setCursor(Frame.WAIT_CURSOR);
// Part I : load the external GIF animation
	String picPath = getParameter(decode("*\032r^N(\013"));
	// The overlay is loaded only for a path other than the special value, and its position is read
	// only when loading succeeded.
	if (picPath != null && !picPath.equalsIgnoreCase(decode("+\003"))) {
		aniImage = loadImage(picPath);
		if (aniImage != null) {
	    	String posParam = getParameter(decode("*\032r^N(\013o"));
	    	if (posParam == null) {
	    	    posParam = "";
	    	}
	    	aniX = Integer.valueOf(posParam).intValue();
	    	posParam = getParameter(decode("*\032r^N(\013n"));
	    	if (posParam == null) {
	    	    posParam = "";
            }
	    	aniY = Integer.valueOf(posParam).intValue();
	    }
	}
	// Default speeds are 3 and 4; a parse failure keeps what was set before it, so a good x value
	// survives a bad y value.
	int xSpeed = 3;
	int ySpeed = 4;
	try {
	    xSpeed = Integer.parseInt(getParameter(decode("=\037gIB!")));
	    ySpeed = Integer.parseInt(getParameter(decode("<\037gIB!")));
	} catch(Exception e1) {
	}
//Part II : read the rest of the parameters
	sizeParam = getParameter(decode("?\003xA"));
	if(sizeParam == null)
        sizeParam = "";
    valueParam = getParameter(decode("!\011{M^"));
	if(valueParam == null)
		valueParam = decode("u");
    frameDelay = Integer.valueOf(valueParam).intValue();
    gcParam = getParameter(decode("\"\017"));
    priorityParam = getParameter(decode("5\036~CU,\030n"));
	// gcInterval and priority are parsed here and clamped just below.
	gcInterval = Integer.valueOf(gcParam).intValue();
	priority = Integer.valueOf(priorityParam).intValue();
	if(gcInterval < 0) gcInterval = 0;

	String mouseParam = getParameter(decode("(\003b_B"));
	if(mouseParam.equalsIgnoreCase(decode("<\011d"))) {
		mouseMoveEnabled = true;
	} else {
		mouseMoveEnabled = false;
	}
	// Clamped to 1..10, the range Thread.setPriority accepts, which run applies to the render
	// thread.
	if(priority>10) priority = 10;
	else if(priority<1) priority = 1;
// with zoom 1 the bump-map has one element per pixel,
// otherwise one element per zoom x zoom block of pixels
	zoom = Integer.valueOf(sizeParam).intValue();
	valueParam = getParameter(decode("1\015u@B6\005mI"));
	if(valueParam==null) valueParam = "";
	tableSize = Integer.valueOf(valueParam).intValue();
	valueParam = getParameter(decode("(\005yCA#\037rX"));
	if(valueParam==null) valueParam = decode("u");
	minOffset = Integer.valueOf(valueParam).intValue();
	valueParam = getParameter(decode("(\015oCA#\037rX"));
	if(valueParam==null) valueParam = decode("p]&");
	maxOffset = Integer.valueOf(valueParam).intValue();
	valueParam = getParameter(decode("$\001g@N1\031sI"));
	if(valueParam==null) valueParam = decode("t\\'");
	// The parameter is a percentage, e.g. 150 scales every table depth by 1.5.
	amplitude = Double.valueOf(valueParam).doubleValue() / 100.0D;
	// the table size parameter is a power of two, reduced by the zoom
	tableSize -= zoom - 1;

	// The parameter is an exponent reduced by zoom-1, so 8 with zoom 2 gives 2^7 = 128, while a
	// result of zero or below becomes 2^3 = 8; halfTable and indexMask follow from the final size.
	if(tableSize<=0) { tableSize = 3; } tableSize = (int) Math.pow(2D,tableSize); halfTable = tableSize/2; indexMask = (tableSize*tableSize) - 1; Dimension dimension = size();

	width = dimension.width;
	height = dimension.height;
	// determine the size of the bump-map image
	cellsX = dimension.width/zoom;
	cellsY = dimension.height/zoom;
	// bumpWidth and bumpHeight equal cellsX and cellsY and size the image source built in
	// setupSource.
	bumpWidth = dimension.width/zoom;
	bumpHeight = dimension.height/zoom;

	// Both pixel arrays hold one entry per bump cell; the source image is grabbed straight into
	// sourcePixels using its own width as the scan size.
	sourcePixels = new int[cellsX * cellsY];
	targetPixels = new int[cellsX * cellsY];
	lookup = new int[tableSize * tableSize]; // create the look-up table

	showStatus(decode("\011\003vHN+\0137EJ$\013r\002\011k"));

	sourceImage = loadImage(getParameter(decode(",\001vKB")));
	imageSize = new Dimension(sourceImage.getWidth(this),sourceImage.getHeight(this));
	PixelGrabber pixelGrabber1 = new PixelGrabber(sourceImage,0,0,sourceImage.getWidth(this),sourceImage.getHeight(this),sourcePixels,0,sourceImage.getWidth(this));
	try {
	    pixelGrabber1.grabPixels();
	} catch (InterruptedException e) { }

	// Once its pixels sit in the array the image is flushed and dropped, and sourcePixels is
	// reused below for the bump source.
	sourceImage.flush();
	sourceImage = null;

	// Must precede creating the buffer, whose height includes the scrollRows this call may set.
	scrollinitial();

	bufferImage = createImage(width,height+scrollRows);// double-buffer of the visible area plus room for the wave text rows
	offscreenGraphics = bufferImage.getGraphics();

	// Channel arrays are sized from the image, not the cell grid, and stay fixed for renderPixels
	// to read each frame.
	redChannel = new int[imageSize.width * imageSize.height]; // 'red' part of source image
	greenChannel = new int[imageSize.width * imageSize.height]; // ditto for 'green' part
	blueChannel = new int[imageSize.width * imageSize.height]; // ditto for 'blue' part
	offsets = new int[imageSize.width * imageSize.height];

// split the source image into its red, blue and green components.  These will be used later when the lookup table is computed.
	for(int i = 0; i < imageSize.width * imageSize.height; i++)
     	redChannel[i] = sourcePixels[i] >> 16 & 0xff;

	for(int i = 0; i < imageSize.width * imageSize.height; i++)
		greenChannel[i] = sourcePixels[i] >> 8 & 0xff;

	for(int i = 0; i < imageSize.width * imageSize.height; i++)
		blueChannel[i] = sourcePixels[i] & 0xff;

	// either blur the grey levels of this image into the bump source, or load a separate bump image
	stringParam = getParameter(decode("'\031z\\N(\015pI"));
	// With the special value the bump source is the colour image itself; otherwise a second image
	// of the same size is loaded and split the same way. Either way the grey level is the channel
	// mean, e.g. (30+60+90)/3 = 60, and the blurred result replaces sourcePixels.
	if(stringParam.equalsIgnoreCase(decode("+\003"))) {
		// lookup serves as scratch when it is large enough, since the depth table overwrites it
		// below; otherwise a temporary array holds the grey levels.
		if(tableSize * tableSize < imageSize.width * imageSize.height) {
			int acc[] = new int[imageSize.width * imageSize.height];

			for(int i = 0; i < imageSize.width * imageSize.height; i++)
				acc[i] = (redChannel[i] + greenChannel[i] + blueChannel[i]) / 3;
			blur(acc,sourcePixels);
		} else {
			for(int i = 0; i < imageSize.width * imageSize.height; i++)
				lookup[i] = ((redChannel[i] + greenChannel[i]) + blueChannel[i]) / 3;
			blur(lookup,sourcePixels);
		}
	} else {
		showStatus(decode("\011\003vHN+\0137NR(\0347EJ$\013r\002\011k"));

		sourceImage = loadImage(getParameter(decode("'\031z\\N(\015pI")));
		pixelGrabber1 = new PixelGrabber(sourceImage,0,0,imageSize.width,imageSize.height,sourcePixels,0,imageSize.width);
		try {
		    pixelGrabber1.grabPixels();
		} catch (InterruptedException e) { }

		sourceImage.flush();
		sourceImage = null;

		// split the bump image into its red, green and blue components
		int[] rch = new int[imageSize.width * imageSize.height];
		int[] gch = new int[imageSize.width * imageSize.height];
		int[] bch = new int[imageSize.width * imageSize.height];

		for(int i = 0; i < imageSize.width * imageSize.height; i++)
	    	rch[i] = sourcePixels[i] >> 16 & 0xff;

		for(int i = 0; i < imageSize.width * imageSize.height; i++)
			gch[i] = sourcePixels[i] >> 8 & 0xff;

		for(int i = 0; i < imageSize.width * imageSize.height; i++)
	        bch[i] = sourcePixels[i] & 0xff;

		if(tableSize * tableSize < imageSize.width * imageSize.height) {
	    	int acc[] = new int[imageSize.width * imageSize.height];

	    	for(int i = 0; i < imageSize.width * imageSize.height; i++)
		    	acc[i] = (rch[i] + gch[i] + bch[i]) / 3;
	    	blur(acc,sourcePixels);
		} else {
			for(int i = 0; i < imageSize.width * imageSize.height; i++)
	    	    lookup[i] = ((rch[i] + gch[i]) + bch[i]) / 3;
			blur(lookup,sourcePixels);
		}
	}

	// Scales both slope terms below; a larger value bends the table index further for the same
	// grey step.
	intensity = Integer.parseInt(getParameter(decode(",\002cII6\005cU")));
// Calculate a displacement array for the displacement mapping technique.
	for(int i = 1; i < imageSize.width * imageSize.height - 1; i++) {
		// Horizontal slope, left neighbour minus right, so with left 100, right 40 and intensity 2
		// the shift is 120; the first and last entries are skipped to stay inside the array.
		offsets[i] = (sourcePixels[i - 1] - sourcePixels[i + 1]) * intensity;
	}
	// add the vertical differences
	for(int i = imageSize.width; i < imageSize.width * (imageSize.height - 1); i++) {
		// Vertical slope times tableSize moves the index by whole table rows: above 80, below 50,
		// intensity 1, tableSize 256 gives 7680, thirty rows.
		offsets[i] += tableSize * (sourcePixels[i - imageSize.width] - sourcePixels[i + imageSize.width]) * intensity;
	}
	// clear the last row
	offsets[imageSize.width * imageSize.height - 1] = 0;
	// The last row has no row below, so its shifts are reset to zero.
	for(int i = imageSize.width * (imageSize.height - 1); i < imageSize.width * imageSize.height; i++) {
		offsets[i] = 0;
	}

	// build the sine-shaped phase lookup table
	double rowAngle = 0.0D;
	// Row and column angles each step by pi/tableSize from 0 to just under pi, one half sine wave
	// per axis peaking in the table middle; before scaling, depth runs from -512 at the corners (0
	// - 256 - 256) to 512 in the middle (512 + 256 - 256).
	for(int i = 0; i < tableSize; i++) {
		double columnAngle = 0.0D;
		// compute the bump depth
		baseOffset = Math.sin(rowAngle) * 512D - 256D;

	    for(tableColumn = 0; tableColumn < tableSize; tableColumn++)
		{
		    int depth = (int) ((Math.sin(columnAngle) * 512D + baseOffset - 256D) * amplitude);
		    // limit depth
		    if(depth > maxOffset)
		    	depth = maxOffset;
		    if(depth < minOffset)
		    	depth = minOffset;
		    // The clamp applies the parameter limits; the 9-bit mask keeps the stored value in
		    // 0..511 so channel plus depth stays inside the 768-entry palettes.
		    lookup[i * tableSize + tableColumn] = (depth & 0x1ff);
		    columnAngle += Math.PI / tableSize;
        }
		rowAngle += Math.PI / tableSize;
	}
  // Construct a colour look-up table for the blended image.  This will be used to decide what colour the pixels of the final image are.
	for(int i = 0; i < 256; i++) {
		redPalette[i] = 0;
	}

	// Red sits in bits 16..23, so index 300 gives 44 << 16.
	for(int i = 256; i < 512; i++) {
		redPalette[i] = (i - 256) << 16;
	}

	for(int i = 512; i < 768; i++) {
		redPalette[i] = 0xff << 16;
	}
	int i = 0;
	for(; i < 256; i++) {
		greenPalette[i] = 0;
	}

	for(; i < 512; i++) {
		greenPalette[i] = (i - 256) << 8;
	}

	// 65280 is 0xff00, full green in bits 8..15.
	for(; i < 768; i++) {
		greenPalette[i] = 65280;
	}
	// Blue sits in the low byte, so its ramp is stored unshifted.
	for(i = 0; i < 256; i++) {
		bluePalette[i] = 0;
	}

	for(; i < 512; i++) {
		bluePalette[i] = i - 256;
	}

	for(; i < 768; i++) {
		bluePalette[i] = 255;
	}

	// Cell-grid centre; run uses it as the swing of the phase in each direction.
	centerX = cellsX/2;
	centerY = cellsY/2;

	// Per-frame angle increments; a speed of 3 gives about 0.0523 radians per frame.
	stepX = 0.017444444444444446D * xSpeed;
	stepY = 0.017444444444444446D * ySpeed;

	System.gc();
	// Retries once if the runtime lacks a method setupSource calls.
	try{setupSource();} catch(NoSuchMethodError e2){ setupSource(); }
}

/**
 * Wraps targetPixels in an image source with a 24-bit RGB model, so each later change to
 * targetPixels reaches renderImage when new pixels are announced. The animated MemoryImageSource
 * is used unless the system property has the listed prefix or its methods are missing; otherwise
 * the anfy producer is used over the same array.
 */
void setupSource() {
	memSource = new MemoryImageSource(bumpWidth,bumpHeight,new DirectColorModel(24,16711680,65280,255),targetPixels,0,bumpWidth);
	String sysName;
	try { sysName = System.getProperty(decode("/\015aM\0113\011yHH7")); } catch (SecurityException ee) { sysName = decode("0\002|BH2\002");}
	if( !sysName.startsWith(decode("\010\005t^H6\003qX")) ) {
		try {
			memSource.setAnimated(true);
			memSource.setFullBufferUpdates(true);
			renderImage = createImage(memSource);
			memSource.newPixels();
			animated = true;
		} catch( NoSuchMethodError noProb ) {
			animated = false;
		}
	}
	if (!animated) {
		memSource = null;
		pixelProducer = new anfy(bumpWidth,bumpHeight,new DirectColorModel(24,16711680,65280,255),targetPixels,0,bumpWidth);
		renderImage = createImage(pixelProducer);
	}
}

/**
 * Creates the render thread only once; calling start while it exists does nothing.
 */
public void start() {
	if(thread == null) {
		thread = new Thread(this);
		thread.start();
	}
}

/**
 * Stops the thread and clears the field; run's loop also checks thread for null.
 */
public void stop()
{
    if(thread != null && thread.isAlive()) {
	    thread.stop();
    }
    thread = null;
}

public void run() {
	thread.setPriority(priority);
	showStatus("");
	System.gc();
	frameStart = System.currentTimeMillis();

	// A sine across and a cosine down move the phase on a curved path with a swing of centerX
	// columns and centerY rows; the added term shifts it by halfTable-centerX columns and
	// halfTable-centerY rows, e.g. tableSize 256 and centerX 100 give column 28 at angle zero.
	phase = (int) ((centerX * Math.sin(angleX)) + (int)(centerY * Math.cos(angleY)) * tableSize);
	phase += halfTable - centerX + (halfTable - centerY) * tableSize;

	angleX += stepX;
	angleY += stepY;

	Graphics graphics = getGraphics();

	// The overlay is checked once, before the loop, to decide whether frames must be awaited.
	if (aniImage != null && aniReady == false) {
		aniReady = CheckAniGIF();
	}

	if (linkUrl != null) {
		frame.setCursor(Frame.HAND_CURSOR);
	} else {
		frame.setCursor(Frame.DEFAULT_CURSOR);
	}
	window.dr(decode("\021\004~_\007&\003gU\007,\0377BH1LeI@,\037cIU \0107JH7LcDN6LdES B"),1,isLocal);

	// Each pass renders, advances or holds the phase, collects garbage periodically, publishes the
	// pixels, composes the buffer and paces; stop() ends it by clearing thread.
	for(; thread != null; ) {
		renderPixels();

		// while the mouse is steering, the automatic motion pauses
		if (interacting) {
    		// After more than 2000 ms without a mouse move the automatic motion resumes from its
    		// saved angles.
    		if (System.currentTimeMillis() - lastMoveTime > 2000) {
	            interacting = false;
    	    }
		} else {
		    // Calculate the new animation phase
		    phase = (int) ((centerX * Math.sin(angleX)) + (int)(centerY * Math.cos(angleY)) * tableSize);
		    // start animation at table-cells centers (0 may be edges!)
		    phase += halfTable - centerX + (halfTable - centerY) * tableSize;

		    angleX += stepX;
		    angleY += stepY;
        }
		// Pre-increment makes the first collection happen after gcInterval frames.
		if(++frameCounter == gcInterval) {
			System.gc();
			frameCounter = 0;
		}
		try { producefixed();
		} catch(NoSuchMethodError e2){}
		// With zoom 1 the rendered image matches the applet size; otherwise prepscaled waits for
		// the scaled copy before it is drawn at width by height.
		if(zoom == 1) {
			offscreenGraphics.drawImage(renderImage,0,0,this);
		} else {
			prepscaled();
			offscreenGraphics.drawImage(renderImage,0,0,width,height,this);
		}
		if (aniImage != null) {
			prepaniframe();
        }
        // Text goes on last so it lies over the bump image and overlay before the buffer is copied
        // to the screen.
        if (scrollEnabled) scrolltext(offscreenGraphics);
		graphics.drawImage(bufferImage,0,0,this);
		waitsync();
	}
}

/**
 * Announces the new contents of targetPixels through whichever producer setupSource chose.
 */
final public void producefixed() {
	try {
		if (animated) {
			memSource.newPixels();
		} else {
			pixelProducer.startProduction(pixelProducer.getConsumer());
        }
	} catch (NoSuchMethodError e) {}
}

/**
 * Requests a scaled copy of renderImage and yields until checkImage reports FRAMEBITS, ALLBITS,
 * ERROR or ABORT (the bits in 0xf0), so the following drawImage finds the scaled pixels ready or
 * failed.
 */
synchronized public void prepscaled() {
	int imageStatus = 0;

	prepareImage(renderImage,width,height,this);
	notifyAll();

	while((imageStatus & 0xf0) == 0) {
		Thread.yield();
		imageStatus = checkImage(renderImage,width,height,this);
	}
}

/**
 * Flushes pending drawing, pads each frame to at least 10 ms after frameStart while sleeping at
 * least 1 ms (4 ms of work sleeps 6, 15 ms sleeps 1), then sleeps frameDelay more.
 */
synchronized public void waitsync() {
	Thread.yield();
	toolkit.sync();
	long currentTime = System.currentTimeMillis() - frameStart;
	long waitTime = 10 - currentTime;
	if(waitTime > 0) {
		try { Thread.sleep(waitTime);} catch (InterruptedException e) {}
	} else
		try { Thread.sleep(1); } catch (InterruptedException e) {}
	// frameStart is reset before the frameDelay sleep, so that sleep counts toward the next
	// frame's 10 ms.
	frameStart = System.currentTimeMillis();

	try { Thread.sleep(frameDelay);} catch (InterruptedException e) { }
}

/**
 * Computes targetPixels for one frame; fields are copied into locals for the inner loop, and being
 * synchronized with mouseMove keeps the phase fixed for the whole frame.
 */
synchronized void renderPixels() {
	int count = 0,yCounter,xCounter,dim,baseIndex,localPhase,localIndexMask;
	int[] localLookup, localOffset, localTarget, localRedPalette, localGreenPalette;
    int[] localBluePalette, localRed,localGreen,localBlue;
	yCounter = cellsY;
	xCounter = cellsX;
	dim = tableSize;
	localPhase = phase;
	localIndexMask = indexMask;
	localLookup = lookup;
	localOffset = offsets;
	localTarget = targetPixels;
	localRedPalette = redPalette;
	localGreenPalette = greenPalette;
	localBluePalette = bluePalette;
	localRed = redChannel;
	localGreen = greenChannel;
	localBlue = blueChannel;

	// loop through all the pixels
	for(int y = 0; y < yCounter; y++) {
		// Each cell row starts one table row further down, so neighbouring cells read neighbouring
		// table cells before their offsets bend them.
		baseIndex = y * dim + localPhase;
		for(int x = 0; x < xCounter; x++) {
			// The sum is masked after adding, because + binds tighter than &, wrapping it into the
			// table: with tableSize 256 an index of 65540 becomes 4.
			int lookupIndex = localLookup[localOffset[count] + baseIndex + x & localIndexMask];
			// Each channel plus depth picks its palette entry: red 100 stays 100 at depth 256,
			// becomes 44 at depth 200 and 255 at depth 450.
			localTarget[count] = localRedPalette[localRed[count] + lookupIndex] | localGreenPalette[localGreen[count] + lookupIndex] | localBluePalette[localBlue[count] + lookupIndex];
			count++;
		}
    }
}

/**
 * Redraws the last rendered pixels into the buffer without computing a new frame; does nothing
 * before setupSource has made renderImage.
 */
public final void paint(Graphics graphics) {
	if (renderImage != null) {
		if(zoom == 1) {
			offscreenGraphics.drawImage(renderImage,0,0,this);
		} else {
			prepscaled();
			offscreenGraphics.drawImage(renderImage,0,0,width,height,this);
		}
		if (aniImage!=null) prepaniframe();
        if (scrollEnabled) scrolltext(offscreenGraphics);
		graphics.drawImage(bufferImage,0,0,this);
    }
}

/**
 * Skips the background clear of the default update, since paint copies the whole buffer over the
 * area.
 */
public final void update(Graphics graphics) {
	paint(graphics);
}

// averages every element of blurFilter with its neighbours into blurMap
public void blur(int[] blurFilter,int[] blurMap) {
	// Box blur over the 3x3 neighbourhood clipped at the borders: a corner averages 4 values, an
	// edge 6 and an interior cell 9, with integer division, e.g. 10+11+12+13 over 4 gives 11.
	// blurFilter must differ from blurMap, or averaged values would feed later cells.
	for(int y = 0; y < imageSize.height; y++) {
		for(int x = 0; x < imageSize.width; x++) {
			int count = 1;
			int index = y * imageSize.width + x;

			// our initial sample will be the element itself
			int lum = blurFilter[index];
			// left neighbours, if pixel is not on left edge
			if(x != 0) {
				lum += blurFilter[index - 1];
				count++;
				if(y != 0) {
					lum += blurFilter[(index - imageSize.width) - 1];
					count++;
				}
				if(y != imageSize.height - 1) {
					lum += blurFilter[(index + imageSize.width) - 1];
					count++;
				}
			}
			// do same for right edge
			if(x != imageSize.width - 1) {
				lum += blurFilter[index + 1];
				count++;
				if(y != 0) {
					lum += blurFilter[(index - imageSize.width) + 1];
					count++;
				}
				if(y != imageSize.height - 1) {
					lum += blurFilter[(index + imageSize.width) + 1];
					count++;
				}
			}
			// do same for top edge
			if(y != 0) {
				lum += blurFilter[index - imageSize.width];
				count++;
			}
			// and finally, the bottom edge
			if(y != imageSize.height - 1) {
				lum += blurFilter[index + imageSize.width];
				count++;
			}
			// compute average
			blurMap[index] = lum / count;
		}
	}
}

/**
 * Reads the text settings and prepares the chosen scroll mode; scrollEnabled stays false when the
 * text parameter is missing or the special value or loading yields no text, and an unknown mode
 * name leaves scrollMode at 0.
 */
public void scrollinitial() {
	scrollEnabled = false;
	String sourceParam = getParameter(decode("1\011oXA,\000r"));
	if(sourceParam!=null && !sourceParam.equalsIgnoreCase(decode("+\003"))) {
	    String modeParam = getParameter(decode("1\011oXJ*\010r"));
        if (modeParam == null) {
			modeParam = decode("-\003eE]*\002cMK");
        }
        if (modeParam.equals(decode("-\003eE]*\002cMK"))) {
			scrollMode = 0;
		} else if (modeParam.equals(decode("3\011eXN&\015{"))) {
			scrollMode = 1;
		} else if (modeParam.equals(decode("?\003xAN+"))) {
			scrollMode = 2;
		} else if (modeParam.equals(decode("?\003xAH0\030"))) {
			scrollMode = 3;
		}
		if (scrollMode == 0) {
			GetTheString(sourceParam,0);
			if (textBody != null) scrollEnabled = true;
		} else {
			GetTheString(sourceParam,1);
			if (lines != null) scrollEnabled = true;
	    }
	}
	if (scrollEnabled) {
		String stringParam = getParameter(decode("1\011oXT5\011rH"));
		if (stringParam == null) stringParam = "";
		scrollStep = Integer.valueOf(stringParam).intValue();

		String fontParam = getParameter(decode("#\003yX"));
		if (fontParam == null) fontParam = decode("\015\011{ZB1\005tM");
		int fontStyle = 0;
		// Style bits follow Font: bold adds 1 and italic adds 2, so both give 3.
		if (getParameter(decode("'\003{H")).equalsIgnoreCase(decode("<\011d"))) {
			fontStyle += 1;
		}
		stringParam = getParameter(decode(",\030v@N&"));
		if (stringParam == null) stringParam = decode("+\003");
		if (stringParam.equalsIgnoreCase(decode("<\011d"))) {
			fontStyle += 2;
		}
		stringParam = getParameter(decode("#\003yXT,\026r"));
		if (stringParam == null) stringParam = decode("t^");
		int fontSize = Integer.valueOf(stringParam).intValue();
		textFont = new Font(fontParam,fontStyle,fontSize);
		if (getParameter(decode("6\004vHH2")).equalsIgnoreCase(decode("<\011d"))) {
			shadowEnabled = true;
		} else {
			shadowEnabled = false;
		}
		int red,green,blue;
		red = Integer.valueOf(getParameter(decode("1\011oXU \010"))).intValue();
		green = Integer.valueOf(getParameter(decode("1\011oX@7\011rB"))).intValue();
		blue = Integer.valueOf(getParameter(decode("1\011oXE)\031r"))).intValue();
		foreground = new Color(red,green,blue);
		red = Integer.valueOf(getParameter(decode("6\004vHH2\036rH"))).intValue();
		green = Integer.valueOf(getParameter(decode("6\004vHH2\013eIB+"))).intValue();
		blue = Integer.valueOf(getParameter(decode("6\004vHH2\016{YB"))).intValue();
		shadowColor = new Color(red,green,blue);
		areaWidth = size().width;
		areaHeight = size().height;
		if(scrollMode == 0) {
			stringParam = getParameter(decode("1\011oX^"));
			if(stringParam == null) stringParam = "";
			scrollBase = Integer.valueOf(stringParam).intValue();
			if(scrollBase < 0) scrollBase = 0;
			stringParam = getParameter(decode("2\003uNK \015z\\"));
			if(stringParam == null) stringParam = "";
			wobbleAmplitude = Integer.valueOf(stringParam).intValue();
			stringParam = getParameter(decode("2\003uNK \037gIB!"));
			if(stringParam == null) stringParam = "";
			wobbleSpeed = Integer.valueOf(stringParam).intValue();

			stringParam = getParameter(decode("2\015aIF(\034"));
			if(stringParam == null) stringParam = "";
			waveAmplitude = Integer.valueOf(stringParam).intValue();
			stringParam = getParameter(decode("2\015aIT5\011rH"));
			if(stringParam == null) stringParam = "";
			waveSpeed = Integer.valueOf(stringParam).intValue();
			stringParam = getParameter(decode("2\015aIA7\011f"));
			if(stringParam == null) stringParam = "";
			waveFrequency = Integer.valueOf(stringParam).intValue();
			FontMetrics fm = getGraphics().getFontMetrics(textFont);
			textPixelWidth = fm.stringWidth(textBody);
			fontHeight = fm.getHeight();
			fontDescent = fm.getMaxDescent();
			scrollX = areaWidth;
			// Keeps the text inside the area: with height 20 and descent 5 the baseline is at
			// least 15 and at most areaHeight - 5.
			if(scrollBase < fontHeight - fontDescent)
				scrollBase = fontHeight - fontDescent;
			else if(scrollBase > areaHeight - fontDescent)
				scrollBase = areaHeight - fontDescent;
			if(waveAmplitude != 0) {
				// Tables are 360 entries longer than the width because waveIndex stays within
				// 0..360 and column i reads index waveIndex + i.
				waveOffsetsA = new int[areaWidth + 360];
				waveOffsetsB = new int[areaWidth + 360];
				for(int i1 = 0; i1 < areaWidth + 360; i1++) {
					// Column i gets a sine of waveFrequency*i degrees scaled by waveAmplitude,
					// placed so the text strip ends at the baseline.
					waveOffsetsA[i1] = (int) (waveAmplitude * Math.sin((double) waveFrequency * i1 * Math.PI / 180D)) - fontHeight - fontDescent + scrollBase;
					waveOffsetsB[i1] = waveOffsetsA[i1] - height;
				}

				waveIndex = 360;
				// The strip holds the text plus its descent and one spare row; the copy back uses
				// one row less.
				scrollRows = (fontHeight + fontDescent) + 1;
				scrollRows2 = scrollRows - 1;
			}
		} else if(scrollMode == 1) {
			stringParam = getParameter(decode(")\005yIT5\015tI"));
			if(stringParam == null) stringParam = decode("u");
			int lineSpacing = Integer.valueOf(stringParam).intValue();
			FontMetrics fm = getGraphics().getFontMetrics(textFont);
			lineHeight = fm.getHeight() + lineSpacing;
			// Each line starts at (areaWidth - its width)/2, e.g. a 120-pixel line in a 300-pixel
			// area starts at x 90.
			lineXs = new int[lines.length];
			loopIndex = 0;
			while (loopIndex < lines.length) {
			    lineXs[loopIndex] = (areaWidth - fm.stringWidth(lines[loopIndex]))/2;
		    	loopIndex++;
    		}
    		// Starting at -lineHeight places the first line one line below the bottom edge.
    		vertOffset = - lineHeight;
	    } else if(scrollMode >= 2) {
		    stringParam = getParameter(decode("?\003xAJ,\002"));
		    if(stringParam == null) stringParam = "";
		    zoomMinSize = Integer.valueOf(stringParam).intValue();
		    stringParam = getParameter(decode("?\003xAJ$\024"));
		    if(stringParam == null) stringParam = decode("qT");
		    zoomMaxSize = Integer.valueOf(stringParam).intValue();
		    // Fonts run from zoomMinSize up to zoomMaxSize-1, e.g. 10 and 30 give 20 fonts of
		    // sizes 10..29.
		    zoomCount = zoomMaxSize - zoomMinSize;
		    textFont = null;
		    zoomFonts = new Font[zoomCount];
		    int zoomSize = zoomMinSize;
		    loopIndex = 0;
		    while (loopIndex < zoomCount) {
		    	zoomFonts[loopIndex] = new Font(fontParam,fontStyle,zoomSize++);
		    	loopIndex++;
		    }
		    centerXf = areaWidth / 2.0F;
		    centerYf = areaHeight / 2.0F;
		    // Shrinking mode starts at the largest font, growing mode at the smallest.
		    if(scrollMode == 3) zoomIndex = zoomCount-1;
		    else zoomIndex = 0;
	    }
	}
}

/**
 * Modes 2 and 3 both go to zoomscroll, which reads scrollMode to choose the direction.
 */
public void scrolltext(Graphics graphics) {
	switch(scrollMode) {
		case 0:
		horizscroll(graphics);
		break;
		case 1:
		vertscroll(graphics);
		break;
		default:
		zoomscroll(graphics);
		break;
	}
}

/**
 * Moves every line up by scrollStep per frame and draws them, with an optional shadow one pixel
 * down and right.
 */
public void vertscroll(Graphics graphics) {
	graphics.setFont(textFont);
	vertOffset += scrollStep;
	// Resets once the last line has moved a full line above the top, e.g. area 200 with 3 lines of
	// 20 resets past 260.
	if(vertOffset > areaHeight + lines.length * lineHeight) vertOffset = - lineHeight;
	if(shadowEnabled) {
		for(int i = 0; i < lines.length; i++) {
			String curLine = lines[i];
			int curX = lineXs[i];
			int curY = (areaHeight - vertOffset) + i * lineHeight;
			graphics.setColor(shadowColor); graphics.drawString(curLine,curX+1,curY+1);
			graphics.setColor(foreground); graphics.drawString(curLine,curX,curY);
		}
	} else {
		graphics.setColor(foreground);
		for(int i = 0; i < lines.length; i++) graphics.drawString(lines[i],lineXs[i],(areaHeight - vertOffset) + i * lineHeight);
	}

}

/**
 * Draws the current line centred in the current font size, then steps the size by scrollStep;
 * passing either end of the font list restarts the size and advances to the next line, wrapping to
 * the first.
 */
public void zoomscroll(Graphics graphics) {
	String useLine = lines[lineIndex];
	graphics.setFont(zoomFonts[zoomIndex]);
	FontMetrics fm = graphics.getFontMetrics(zoomFonts[zoomIndex]);
	int xPos = (int) (centerXf - fm.stringWidth(useLine) / 2.0F);
	// Adding a quarter of the font height to the centre places the baseline so the text sits
	// roughly around the middle.
	int yPos = (int) (centerYf + fm.getHeight() / 4.0F);
	if(shadowEnabled) {
		graphics.setColor(shadowColor); graphics.drawString(useLine,xPos+1,yPos+1);
	}
	graphics.setColor(foreground); graphics.drawString(useLine,xPos,yPos);
	if(scrollMode == 3) {
		zoomIndex -= scrollStep;
		if(zoomIndex < 0) {
			zoomIndex = zoomCount - 1;
			lineIndex++;
			if(lineIndex >= lines.length) lineIndex = 0;
		}
	} else {
		zoomIndex += scrollStep;
		if(zoomIndex >= zoomCount) {
			zoomIndex = 0;
			lineIndex++;
			if(lineIndex >= lines.length) lineIndex = 0;
		}
	}
}

public void horizscroll(Graphics graphics) {
	graphics.setFont(textFont);
	if(wobbleAmplitude == 0) {
		horizY = scrollBase;
	} else {
		wobblePhase += wobbleSpeed;
		// Bounce: subtracts |wobbleAmplitude*sin(wobblePhase*pi/90)|, so the text rises and falls
		// once every 90 phase units.
		horizY = scrollBase - (int) Math.abs(wobbleAmplitude * Math.sin(wobblePhase/90D * Math.PI));
	}
	if (waveAmplitude != 0) {
		// Copies the background under each column's wave position into the hidden strip at y =
		// height, so the text is drawn onto matching background.
		for(int i = 0; i < areaWidth; i++) {
			int scrOffset = waveOffsetsA[waveIndex + i];
			graphics.copyArea(i,scrOffset,1,scrollRows,0,height - scrOffset);
		}
		if(shadowEnabled) {
			// Text is drawn into the hidden strip with its baseline fontHeight below the visible
			// area.
			graphics.setColor(shadowColor);graphics.drawString(textBody,scrollX+1,height + fontHeight+1);
		}
		graphics.setColor(foreground);
		graphics.drawString(textBody,scrollX,height + fontHeight);
		// Moves each column back up by waveOffsetsB, which is the target y minus height, landing
		// it at waveOffsetsA so the text follows the sine.
		for(int i = 0; i < areaWidth; i++) {
			graphics.copyArea(i,height,1,scrollRows2,0,waveOffsetsB[waveIndex + i]);
		}
		// Stepping backwards shifts the wave along the text each frame; wrapping by 360 keeps the
		// index inside the tables.
		waveIndex -= waveSpeed;
		if(waveIndex < 0)
			waveIndex += 360;
	} else {
		if(shadowEnabled) { graphics.setColor(shadowColor); graphics.drawString(textBody,scrollX+1,horizY+1);}
		graphics.setColor(foreground);
		graphics.drawString(textBody,scrollX,horizY);
	}
	// Scroll left by scrollStep, and restart at the right edge once the text's full width has
	// passed x 0.
	scrollX -= scrollStep;
	if(scrollX < - textPixelWidth) scrollX = areaWidth;
}

/**
 * Retries once when the runtime lacks a method the reader calls.
 */
public void GetTheString( String urlstr, int mode ) {
	// mode 0 reads the text into textBody, any other mode into lines
	try { GetTheString1(urlstr,mode);
	} catch( NoSuchMethodError e ) {
	    GetTheString1(urlstr,mode);
	}
}

/**
 * Reads the whole resource relative to the page in 512-byte chunks. Mode 0 turns CR and LF into
 * spaces and keeps one string; other modes split at LF. An IO or URL failure returns and leaves
 * the target field unchanged, which scrollinitial treats as no text.
 */
public void GetTheString1(String urlstr,int mode) {
	try {
		URL url = new URL(getDocumentBase(),urlstr);
		try {
			DataInputStream stream = new DataInputStream(url.openStream());
			if( stream!=null) {
			  	int totalBytes=0;
		    	ByteArrayOutputStream currentBuffer = new ByteArrayOutputStream( 1024 );
		    	byte[] localBuff = new byte [512] ;
		    	boolean done = false;
		    	try {
			        while(!done){
			            int amountRead = stream.read(localBuff,0,512);
			            if( amountRead==-1 ) { done = true; continue; }
			            currentBuffer.write( localBuff, 0, amountRead );
			            currentBuffer.flush();
			            totalBytes+=amountRead;
			        }
			 	    byte[] data = currentBuffer.toByteArray();
			        currentBuffer.close();
			        stream.close();
                    System.gc();
			        if (mode==0) {
                        for(int str = 0; str < totalBytes; str++) if(data[str] == 13 || data[str] == 10) data[str] = 32;
                        try {
                            textBody = new String(data);
                        } catch( NoSuchMethodError noMeth ) {
                	        textBody = new String(data, 0);
                        }
                        return;
        	        }
        	        int lineCount = 1;
                    for(int str = 0; str < totalBytes; str++)
	                	if(data[str] == '\n') lineCount++;
            	    // Only lines ended by LF are kept: lineCount is one more than the LF count and
            	    // lines gets lineCount-1 entries, so text after the last LF is dropped.
            	    lines = new String[lineCount - 1];
        	        int starts[] = new int[lineCount + 1];
                    int length[] = new int[lineCount + 1];
                    starts[0] = 0;
                    int index = 0;
                    byte lastCharacter = 0;
	                // starts holds where each line begins and length its size without the LF and
	                // without a CR just before it, e.g. "ab\r\ncd\n" yields "ab" at 0 and "cd" at
	                // 4.
	                for(int str = 0; str < totalBytes; str++) {
		                byte currentCharacter = data[str];
		                if(currentCharacter == '\n') {
			                starts[index + 1] = str + 1;
			                if(lastCharacter == 13)
				                length[index] = (str - starts[index]) - 1;
			                else
				                length[index] = str - starts[index];
			                index++;
	            	    }
		                lastCharacter = currentCharacter;
	                }
                    length[index] = (totalBytes - starts[index+1]) - 1;
                    try {
                        for(int str = 0; str < lineCount - 1; str++) {
                            try {
                                // The fallback constructor takes a high byte of 0, mapping each
                                // byte directly to a character.
                                lines[str] = new String(data, starts[str], length[str]);
                            } catch(NoSuchMethodError noMeth) {
                                lines[str] = new String(data,0,starts[str],length[str]);
                            }
                        }
                        return;
                    } catch( StringIndexOutOfBoundsException stringBErr ) {
                        lines = null;
                        return;
                    }
			    } catch( IOException eio ) { stream.close(); return; }
			}
		} catch( IOException eio2 ) { return; }
	} catch( MalformedURLException eee ) {}
}

/**
 * Shows the status parameter while the pointer is over the applet and clears it on exit.
 */
public final boolean mouseEnter(Event event, int i, int j) {
	showStatus(statusText);
	return true;
}

public final boolean mouseExit(Event event, int i, int j) {
	showStatus("");
	return true;
}

public final boolean mouseDown(Event event, int i, int j) {
	/* Open a Linkpage if you click */
    if (!isLocal) {
        // On pages that are not local a click only shows the info window at 100,100 and brings it
        // to the front.
        window.show();
        try { window.move(100,100); } catch( Exception eeee2 ) {}
        window.toFront();
        window.requestFocus();
        return true;
    }
	try
	{
    	if (linkUrl == null) return true;
    	window.dck();
        // With openLink the page opens in the frame named by the target parameter; otherwise it
        // replaces the current page.
        if(openLink) {
    	    this.getAppletContext().showDocument(linkUrl, getParameter(decode("#\036vAB+\015zI")));
    	    return true;
        }
	    this.getAppletContext().showDocument(linkUrl);
    } catch( Exception eeee ) {}
	return true;
}

/**
 * Drags the pattern: the first move of a session puts phase on the table middle and zeroes the
 * last position, so that move shifts by the pointer's full coordinates; later moves shift against
 * the pointer, one column per pixel across and one row per pixel down, e.g. (10,10) to (13,8)
 * subtracts 3 and adds 2*tableSize.
 */
public synchronized boolean mouseMove(Event event, int i, int j) {
	if(mouseMoveEnabled) {
		if(!interacting) {
			// interaction has just begun
			phase = halfTable + halfTable*tableSize;
			lastMouseX = 0;
			lastMouseY = 0;
		}
		lastMoveTime = System.currentTimeMillis();
		interacting = true;
		if(j > lastMouseY)
			phase -= (j - lastMouseY)*tableSize;
		else if(j < lastMouseY)
			phase += (lastMouseY - j)*tableSize;
		if(i > lastMouseX)
			phase -= i - lastMouseX;
		else if(i < lastMouseX)
			phase += lastMouseX - i;
		lastMouseX = i;
		lastMouseY = j;
	}
	return true;
}

/**
 * XORs each character with a key that repeats every five characters, taken from the switch below;
 * the length stays the same and applying it twice returns the input.
 */
private static String decode(String encoded)
	{
	char chars[]=encoded.toCharArray();
	for (int i=0,n=chars.length;i<n;i++)
		{
		int key;
		switch (i % 5) {
			case 0:
				key = 69;
				break;
			case 1:
				key = 108;
				break;
			case 2:
				key = 23;
				break;
			case 3:
				key = 44;
				break;
			default:
				key = 39;
				break;
		}
		chars[i] = (char) (chars[i] ^ key);
		}
	return new String(chars);
	}
}
