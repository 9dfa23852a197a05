import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// sends the applet's pixel array to its image as one frame each time it is asked,
// where MemoryImageSource cannot animate
public class anfy implements ImageProducer
{
	int width,height;
	ColorModel model;
	int[] pixels;
	int offset,scansize;
	ImageConsumer consumer;	// the consumer that the image registers

public anfy(int w, int h, ColorModel cm, int[] pix, int off, int scan) {
	width = w;
	height = h;
	model = cm;
	pixels = pix;
	offset = off;
	scansize = scan;
}

public ImageConsumer getConsumer() {
	return consumer;
}

public void addConsumer(ImageConsumer ic) {
	consumer = ic;
}

public boolean isConsumer(ImageConsumer ic) {
	return ic == consumer;
}

public void removeConsumer(ImageConsumer ic) {
	if (ic == consumer) consumer = null;
}

// sends the current pixels as one frame
public void startProduction(ImageConsumer ic) {
	if (ic == null) return;
	consumer = ic;
	ic.setDimensions(width,height);
	ic.setColorModel(model);
	ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
	ic.setPixels(0,0,width,height,model,pixels,offset,scansize);
	ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
}

public void requestTopDownLeftRightResend(ImageConsumer ic) {
	startProduction(ic);
}
}
