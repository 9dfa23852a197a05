import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// the info window that a click opens on a page that is not registered
public class Lware extends Frame
{
	Label info = new Label();	// the text shown in the window

public Lware(Applet applet, String title) {
	super(title);
	add("Center", info);
}

// mode 0 gives the host that a registration code is issued for: codes cannot be checked
// in this build, so none gives a host; mode 1 puts the info text into the window
String dr(String text, int mode, boolean registered) {
	if (mode == 1) {
		info.setText(text);
		pack();
		return text;
	}
	return null;
}

// hides the info window before the link opens
void dck() {
	hide();
}

public boolean handleEvent(Event event) {
	if (event.id == Event.WINDOW_DESTROY) {
		hide();
		return true;
	}
	return super.handleEvent(event);
}
}
